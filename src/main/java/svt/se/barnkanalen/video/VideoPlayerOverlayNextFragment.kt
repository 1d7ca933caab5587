/*
 * Shows a clickable up-next card for one playlist item over the video player, offset by the given
 * margins and loaded with the item's poster. Tapping it asks VideoPlayerActivity to play the next
 * item and then sends an autoplay callback with the item's video id. setCountdownText updates the
 * countdown label only after the view exists and only when the card is not centered.
 */
package svt.se.barnkanalen.video

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import java.util.HashMap
import svt.se.barnkanalen.R
import svt.se.barnkanalen.activity.VideoPlayerActivity
import svt.se.barnkanalen.models.PlaylistItem
import svt.se.barnkanalen.utils.FetchItemThumbnailTask

class VideoPlayerOverlayNextFragment : Fragment() {

    private var mView: View? = null
    private var marginTop: Int = 0
    private var marginRight: Int = 0
    private var nextItem: PlaylistItem? = null
    private var centered: Boolean = false

    /**
     * The argument order is marginRight then marginTop, the reverse of the end-screen fragment's
     * init.
     */
    fun init(nextItem: PlaylistItem, marginRight: Int, marginTop: Int, centered: Boolean) {
        this.nextItem = nextItem
        this.marginRight = marginRight
        this.marginTop = marginTop
        this.centered = centered
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        mView = inflater.inflate(R.layout.fragment_video_player_overlay_next, container, false)

        val params = mView?.layoutParams as ViewGroup.MarginLayoutParams?
        params?.rightMargin = marginRight
        params?.topMargin = marginTop

        mView?.layoutParams = params

        val nextItemImage = mView?.findViewById<ImageView>(R.id.barnplay_player_overlay_next_image)

        // Margins are applied first, but with no item the fragment returns no view at all.
        if (nextItem == null) return null

        if (nextItemImage != null) {
            FetchItemThumbnailTask(activity!!, nextItemImage).execute(nextItem!!.poster)
        }

        mView?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val nativeVideoPlayer = activity as VideoPlayerActivity?
                nativeVideoPlayer?.playNext(0, false)
                val params = HashMap<String, String>()
                // A missing video id is sent as an empty string rather than left out.
                params["videoId"] = if (nextItem?.videoId == null) "" else nextItem!!.videoId!!
                params["origin"] = "next-click"
                (activity as VideoPlayerActivity).makeCallbackToWebSVP("autoplay", params)
            }
        })

        return mView
    }

    fun setCountdownText(seconds: Int) {
        // Calls made before onCreateView, or while centered, change nothing.
        if (mView == null || centered) return
        val textView = mView!!.findViewById<TextView?>(R.id.barnplay_player_overlay_next_countdown_text)
        // The seconds value is formatted into the nextCountdown string resource.
        textView?.text = getResources().getString(R.string.nextCountdown, seconds)
    }

    companion object {

        fun newInstance(nextItem: PlaylistItem, marginRight: Int, marginTop: Int, centered: Boolean): VideoPlayerOverlayNextFragment {
            val fragment = VideoPlayerOverlayNextFragment()
            fragment.init(nextItem, marginRight, marginTop, centered)
            return fragment
        }
    }
}
