/*
 * Shows a panel of end-screen title thumbnails over the video player. newInstance passes the
 * titles and margins to init, and onCreateView then inflates the panel, sizes it from the display,
 * derives one thumbnail size and adds a clickable thumbnail for each title. setViewSizeAndMargins
 * must run before getThumbnailWidthAndHeight, because the thumbnail width is capped at viewWidth.
 * A click reports the chosen title and its position to the hosting VideoPlayerActivity through
 * makeCallbackToWebSVP.
 */
package svt.se.barnkanalen.video

import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import java.util.ArrayList
import java.util.HashMap
import svt.se.barnkanalen.R
import svt.se.barnkanalen.activity.VideoPlayerActivity
import svt.se.barnkanalen.models.NativeVideoPlayer.EndscreenTitle
import svt.se.barnkanalen.utils.FetchItemThumbnailTask

class VideoPlayerOverlayEndscreenFragment : Fragment() {

    private var mView: View? = null
    private var viewWidth: Int = 0
    private var viewHeight: Int = 0

    private var marginTop: Int = 0
    private var marginRight: Int = 0
    private var thumbnailWidth: Int = 0
    private var thumbnailHeight: Int = 0

    private var endscreenTitles: ArrayList<EndscreenTitle>? = null

    fun init(endscreenTitles: ArrayList<EndscreenTitle>, marginTop: Int, marginRight: Int) {
        this.endscreenTitles = endscreenTitles
        this.marginTop = marginTop
        this.marginRight = marginRight
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        mView = inflater.inflate(R.layout.fragment_video_player_overlay_endscreen, container, false)
        // With no titles the inflated layout is still returned, just invisible, so the host still
        // has a view to place.
        if (endscreenTitles == null || endscreenTitles!!.size == 0) {
            mView?.visibility = View.INVISIBLE
            return mView
        }

        val endscreenContainer = mView?.findViewById<View>(R.id.video_player_overlay_endscreen_titles_container) as LinearLayout
        // Both size passes read the display through the activity; if it is detached, the metrics
        // stay at zero.
        setViewSizeAndMargins()
        getThumbnailWidthAndHeight()

        val endscreenText = mView?.findViewById<View>(R.id.video_player_overlay_endscreen_text) as TextView

        for (title in endscreenTitles!!) {
            // Every item gets the same computed thumbnail size, so all thumbnails match.
            val thumbnailContainer = inflater.inflate(R.layout.barnplay_endtitle, null)
            val thumbnailImageView = thumbnailContainer.findViewById<ImageView>(R.id.video_player_overlay_endscreen_title_thumbnail)
            thumbnailImageView.layoutParams.height = thumbnailHeight
            thumbnailImageView.layoutParams.width = thumbnailWidth

            val activity = activity
            // Items are only added while an activity is attached, so without one the container
            // stays empty.
            if (activity != null) {
                FetchItemThumbnailTask(activity, thumbnailImageView).execute(title.thumbnail)
                thumbnailContainer.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        val parentVG = v.getParent() as ViewGroup
                        // listPosition is the item's index among the container's children at click
                        // time, so the third thumbnail reports 2.
                        val index = parentVG.indexOfChild(v)
                        val params = HashMap<String, String>()
                        params["titleId"] = title.titleId
                        params["origin"] = "endscreen"
                        params["listPosition"] = index.toString()
                        (this@VideoPlayerOverlayEndscreenFragment.activity as VideoPlayerActivity).makeCallbackToWebSVP("playEndscreenTitle", params)
                    }
                })

                endscreenContainer.addView(thumbnailContainer)
            }

        }

        return mView
    }

    // Thumbnails share half the screen height, keep a 16:9 ratio and never exceed the view width
    private fun getThumbnailWidthAndHeight() {
        val displayMetrics = DisplayMetrics()
        activity?.windowManager?.defaultDisplay?.getMetrics(displayMetrics)
        // For example, a 1080 px tall display with 3 titles gives height round(540 / 3) = 180 and
        // width round(180 * 16 / 9) = 320.
        var height: Int = Math.round(displayMetrics.heightPixels * 0.5f / (endscreenTitles?.size ?: 1))
        var width: Int = Math.round(height * (16 / 9f))

        // If the panel were 300 px wide, width would become 300 and height would truncate to 168
        // to keep 16:9.
        if (width > viewWidth) {
            width = viewWidth
            height = (viewWidth * (9 / 16f)).toInt()
        }
        thumbnailWidth = width
        thumbnailHeight = height
    }

    private fun setViewSizeAndMargins() {
        val displayMetrics = DisplayMetrics()
        activity?.windowManager?.defaultDisplay?.getMetrics(displayMetrics)
        // For example, a 1920 px wide display with marginRight 48 gives 768 - 48 = 720 px; the
        // height is the display height minus marginTop.
        viewWidth = (displayMetrics.widthPixels * VIEW_WIDTH_RATE).toInt() - marginRight
        viewHeight = displayMetrics.heightPixels - marginTop

        // The cast is to a non-null type, so this throws if the inflated view has no layout
        // params.
        var params = mView?.layoutParams as ViewGroup.MarginLayoutParams

        params.topMargin = marginTop
        params.rightMargin = marginRight
        params.width = viewWidth
        params.height = viewHeight

        mView?.setLayoutParams(params)
    }

    companion object {

        private var VIEW_WIDTH_RATE = 0.4f

        fun newInstance(endscreenTitles: ArrayList<EndscreenTitle>, marginTop: Int, marginRight: Int): VideoPlayerOverlayEndscreenFragment {
            val fragment = VideoPlayerOverlayEndscreenFragment()
            fragment.init(endscreenTitles, marginTop, marginRight)
            return fragment
        }
    }
}
