/*
 * Shows a cast preload overlay with a title and a play-next button. The title is set through
 * newInstance or init before the view exists, is read once in onCreateView, and the button
 * forwards clicks to the hosting CastExpandedControlsActivity.
 */
package svt.se.barnkanalen.chromecast

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.Fragment

import svt.se.barnkanalen.R
import svt.se.barnkanalen.activity.CastExpandedControlsActivity

class CastPreloadFragment : Fragment() {


    private var mPreloadTitle: String? = null

    fun init(preloadTitle: String) {
        mPreloadTitle = preloadTitle
    }

    companion object {
        val fragmentTag = "castPreloadFragmentOverlay"

        /**
         * Sets the title right after construction, so onCreateView finds it when the layout is
         * inflated.
         */
        fun newInstance(preloadTitle: String): CastPreloadFragment {
            val fragment = CastPreloadFragment()
            fragment.init(preloadTitle)
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val v = inflater.inflate(R.layout.fragment_cast_preload, container, false)
        val previewTitleView = v.findViewById<TextView>(R.id.preload_title)


        // A title that was never set shows as empty text rather than null.
        previewTitleView.setText(if (mPreloadTitle == null) "" else mPreloadTitle)

        val playNextButton = v.findViewById<Button>(R.id.preload_play_next_button)
        // The host activity must be a CastExpandedControlsActivity, or the cast throws when the
        // button is clicked.
        playNextButton.setOnClickListener { (activity as CastExpandedControlsActivity).onPlayNextClick() }

        return v
    }
}
