/*
 * Overlays a video player with its controls: play/pause, back, Swedish subtitles, skip-to-next,
 * cast, a seek bar with thumbnail preview, a "continue watching" marker, an error text, and
 * next-episode or endscreen overlay fragments. Player events arrive through handle(): LOADED
 * resets the per-video fields in onVideoChanged, POSITION_UPDATED stores the position, and both
 * end by posting refreshUI on uiHandler. Showing and hiding run through showRunnable and
 * hideRunnable on the same handler, and hiding is refused while in error state, showing an overlay
 * or seeking. setPlayer must run before the view is created and before detach, because the
 * listeners, refreshUI and onDetach read the lateinit videoPlayer. setThumbnailSurface and
 * prepareForNewVideo feed the thumbnail preview and the resume point used by the marker.
 */
package svt.se.barnkanalen.video

import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.mediarouter.app.MediaRouteButton

import com.google.android.gms.cast.framework.CastButtonFactory

import java.util.Collections

import se.norsazo.player.SubtitlesControl
import se.norsazo.player.VideoPlayer
import se.norsazo.player.VideoPlayerState
import se.norsazo.player.event.VideoPlayerEvent
import se.norsazo.player.event.VideoPlayerEventListener
import se.norsazo.player.event.VideoPlayerPositionUpdatedEvent
import se.norsazo.player.model.Video
import se.norsazo.player.thumbnail.ThumbnailSurface

import svt.se.barnkanalen.R
import svt.se.barnkanalen.activity.VideoPlayerActivity
import svt.se.barnkanalen.application.BarnplayApplication
import svt.se.barnkanalen.models.NativeVideoPlayer.EndscreenTitle
import svt.se.barnkanalen.models.PlaylistItem
import svt.se.barnkanalen.utils.Logger
import svt.se.barnkanalen.utils.TimeUtil

class VideoPlayerControlsFragment : Fragment(), VideoPlayerEventListener {
    companion object {
        private val TAG = VideoPlayerControlsFragment::class.java.simpleName
        /**
         * Delay in ms before hiding after a subtitle toggle.
         */
        private const val HIDE_CONTROLS_ON_INTERACTION_DELAY = 2000
        /**
         * Auto-hide delay in ms used when showControls is called with autoHide true.
         */
        const val DEFAULT_HIDE_CONTROLS_DELAY: Int = 4000
        /**
         * Near-immediate hide in ms, used when the user taps while controls are visible.
         */
        const val USER_ACTION_HIDE_CONTROLS_DELAY: Int = 200
    }

    private lateinit var videoPlayer: VideoPlayer
    private lateinit var seekBar: SeekBar
    private lateinit var playPauseButton: ImageView
    private lateinit var backButton: ImageView
    private lateinit var skipToNextButton: ImageView
    private lateinit var header: TextView
    private lateinit var subheader: TextView
    internal lateinit var remainingTimeText: TextView
    private lateinit var errorTextView: TextView
    private lateinit var subtitleButton: ImageView
    private var castMediaRouteButton: MediaRouteButton? = null
    internal lateinit var continueWatchingView: View
    private lateinit var rightBoundsGuideLine: Guideline
    private lateinit var leftBoundsGuideLine: Guideline
    private lateinit var topBarTopGuideLine: Guideline
    private lateinit var bottomBarTopGuideLine: Guideline
    private lateinit var bottomBarBottomGuideLine: Guideline
    /**
     * Position picked while dragging, as returned by thumbnailSurface.progress or the raw bar
     * value; it becomes the seek target on release.
     */
    private var thumbnailProgress: Int = 0
    /**
     * Last playback position in ms from setProgress; it drives the seek bar and the remaining
     * time.
     */
    private var progress: Int = 0
    /**
     * Value passed as durationInMillis to setProgress; shown as secondary progress, and for live
     * video it is the furthest seek allowed.
     */
    private var secondaryProgress: Int = 0
    /**
     * Seek bar maximum in ms; onVideoChanged sets it to contentDuration × 1000, or leaves -1 when
     * there is no duration.
     */
    private var duration: Int = 0
    /**
     * While true, hideControls and setControlsVisibility refuse to hide, and onClick toggles
     * top-only mode instead.
     */
    var isShowingOverlay: Boolean = false
    /**
     * Every runnable in this class is posted here, so each view update runs on this handler's
     * looper thread.
     */
    private val uiHandler = Handler()
    /**
     * Resume point, compared directly with progress and passed to seek, so it is on the same ms
     * scale; 0 means there is none.
     */
    private var continueWatchingTime: Int = 0
    /**
     * Set once the marker has been placed for the current video; prepareForNewVideo clears it.
     */
    private var continueWatchingViewPositioned: Boolean = false
    private var currentVideo: Video? = null
    private var nextOverlayFragment: VideoPlayerOverlayNextFragment? = null
    private var firstRow: String? = null
    private var secondRow: String? = null
    /**
     * True only when the video reports isSimulcast == false; when false and a video is loaded,
     * refreshUI hides the seek bar and time.
     */
    private var timeshift: Boolean = false
    /**
     * When true, setBottomBarVisibility forces every bottom-bar view to GONE.
     */
    var showOnlyTopControls: Boolean = false
    var subtitlesControl: SubtitlesControl? = null
    private var subTitlesEnabled: Boolean = false
    private var thumbnailSurface: ThumbnailSurface? = null
    /**
     * Original parent of the thumbnail surface, so it can be put back after it has sat in the
     * continue-watching container.
     */
    private var thumbnailSurfaceParent: ViewGroup? = null
    /**
     * Latches true once the surface is known to move to the resume point; it is not reset in this
     * class.
     */
    private var thumbnailSurfaceAtContinueWatching: Boolean = false
    /**
     * True while the surface is inside the continue-watching container instead of its original
     * parent.
     */
    private var smallThumbSurface: Boolean = false
    /**
     * Blocks repeated skip taps until the next LOADED event reaches onVideoChanged.
     */
    private var skipToNextButtonClicked: Boolean = false
    private lateinit var thisView: View

    /**
     * Layout baselines captured in init; adjustMarginForNavBar adds navigation bar padding on top
     * of them.
     */
    private var originalRightBoundsMargin: Int = 0
    private var originalBottomBarTopMargin: Int = 0
    private var originalBottomBarBottomMargin: Int = 0

    /**
     * Updated at animation start, not end, so repeated calls during a fade return early in
     * setControlsVisibility.
     */
    private var isControlsVisible: Boolean = false
    private var isSeeking: Boolean = false

    /**
     * Reads the flag from the host activity, which is cast to VideoPlayerActivity; false when
     * detached.
     */
    private val isInErrorState: Boolean
        get() = if (activity != null) {
            (activity as VideoPlayerActivity).isInErrorState
        } else false

    /**
     * Posted with a delay by hideControls; setControlsVisibility still refuses to hide in error,
     * overlay or seeking states.
     */
    private val hideRunnable = object : Runnable {
        override fun run() {
            setControlsVisibility(View.INVISIBLE)
        }
    }

    private val showRunnable = object : Runnable {
        override fun run() {
            setControlsVisibility(View.VISIBLE)
        }
    }

    /**
     * Applies the stored progress fields to the bar and the remaining time, e.g. contentDuration
     * 600 s and progress 150000 ms give 450 s, shown as "-" plus secondsToTime(450).
     */
    private val updateProgressRunnable = object : Runnable {
        override fun run() {
            seekBar.progress = progress
            seekBar.secondaryProgress = secondaryProgress

            if (currentVideo != null) {
                val remainingTimeInSeconds = getRemainingTime(currentVideo!!.contentDuration, progress)
                remainingTimeText.text = String.format("-%s", TimeUtil.secondsToTime(remainingTimeInSeconds.toLong()))

                // The overlay countdown follows the same remaining seconds.
                if (isShowingOverlay && nextOverlayFragment != null) {
                    nextOverlayFragment!!.setCountdownText(remainingTimeInSeconds)
                }
            } else {
                remainingTimeText.text = "-"
            }
        }
    }

    /**
     * Runnable to refresh UI after player state change
     */
    private val refreshRunnable = object : Runnable {
        override fun run() {
            refreshUI()
        }
    }

    /**
     * Registers for player events; onDetach removes this listener again.
     */
    fun setPlayer(videoPlayer: VideoPlayer) {
        this.videoPlayer = videoPlayer
        this.videoPlayer.addListener(this)
    }

    private fun initCastMediaButton() {
        // When the app reports no Cast SDK v3 support the button is hidden; otherwise
        // CastButtonFactory wires it to the Cast route selector.
        if ((activity?.applicationContext as BarnplayApplication).isNotCompatibleWithCastSDKv3) {
            castMediaRouteButton?.visibility = View.GONE;
        } else {
            if (castMediaRouteButton != null && activity != null) {
                CastButtonFactory.setUpMediaRouteButton(activity, castMediaRouteButton)
            }
        }
    }

    /**
     * The root is kept in thisView, which setControlsVisibility fades and whose visibility it
     * sets.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        thisView = inflater.inflate(R.layout.player_controls_fragment, container, false)
        return thisView
    }

    /**
     * All views are looked up before init, which attaches listeners to them and reads their
     * guideline margins.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        playPauseButton = requireView().findViewById(R.id.barnplay_player_controls_play_pause_button)
        backButton = requireView().findViewById(R.id.barnplay_player_controls_back_button)
        subtitleButton = requireView().findViewById(R.id.barnplay_player_controls_subtitle)
        continueWatchingView = requireView().findViewById(R.id.barnplay_player_continue_watching)
        skipToNextButton = requireView().findViewById(R.id.barnplay_player_controls_skip_to_next)
        seekBar = requireView().findViewById(R.id.barnplay_player_controls_timeline)
        rightBoundsGuideLine = requireView().findViewById(R.id.barnplay_player_control_right_bounds_guideline)
        bottomBarTopGuideLine = requireView().findViewById(R.id.barnplay_player_control_bottom_bar_top_guideline)
        bottomBarBottomGuideLine = requireView().findViewById(R.id.barnplay_player_control_bottom_bar_bottom_guideline)
        remainingTimeText = requireView().findViewById(R.id.barnplay_player_controls_right_time)
        header = requireView().findViewById(R.id.barnplay_player_controls_header_first_line)
        subheader = requireView().findViewById(R.id.barnplay_player_controls_header_second_line)
        leftBoundsGuideLine = requireView().findViewById(R.id.barnplay_player_control_left_bounds_guideline)
        topBarTopGuideLine = requireView().findViewById(R.id.barnplay_player_control_top_bar_top_guideline)
        castMediaRouteButton = requireView().findViewById(R.id.barnplay_player_control_cast_media_button)
        errorTextView = requireView().findViewById(R.id.barnplay_player_controls_error_view)

        init()
    }

    /**
     * Marks controls visible and not seeking, attaches every listener, and records the original
     * guideline margins before adjustMarginForNavBar can change them.
     */
    private fun init() {
        isControlsVisible = true
        isSeeking = false

        playPauseButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val state = videoPlayer.getState()

                // PLAYING is the state refreshUI draws with the pause icon, PAUSED with the play
                // icon.
                if (state == VideoPlayerState.PLAYING) {
                    videoPlayer.pause()
                    // Paused playback keeps controls on screen with no auto-hide.
                    showControls(false)
                } else if (state == VideoPlayerState.PAUSED || state == VideoPlayerState.LOADED) {
                    videoPlayer.play()
                }
            }
        })

        backButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val videoPlayerActivity = activity as VideoPlayerActivity?
                videoPlayerActivity?.safeFinishActivity("backButtonClick")
            }
        })

        initCastMediaButton()

        subtitleButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Without a subtitle item whose code is exactly "sv" the tap is ignored and the
                // icon stays as is.
                if (hasSubtitlesInSwedish()) {
                    subTitlesEnabled = !subTitlesEnabled

                    if (subTitlesEnabled) {
                        // activate Swedish subs
                        subtitlesControl?.activateSubtitle("sv")
                    } else {
                        // deactivate subs
                        subtitlesControl?.activateSubtitle("")
                    }

                    // The icon follows the new state: on after enabling, off after disabling.
                    val resource: Int = if (subTitlesEnabled) R.drawable.ic_barnplay_subtitles_on else R.drawable.ic_barnplay_subtitles_off
                    subtitleButton.setImageResource(resource)
                    hideControls(HIDE_CONTROLS_ON_INTERACTION_DELAY)
                }
            }
        })


        continueWatchingView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // With no resume point the tap does nothing.
                if (continueWatchingTime != 0) {
                    continueWatchingView.visibility = View.GONE

                    // refreshUI recomputes bottom-bar visibility after the marker is hidden.
                    refreshUI()

                    // Seeks to the resume point and plays; the web side is then told the start
                    // position as a decimal string.
                    videoPlayer.seek(continueWatchingTime.toLong())
                    videoPlayer.play()

                    val postData: MutableMap<String, String> = Collections.singletonMap("startPosition", "$continueWatchingTime")
                    (activity as VideoPlayerActivity?)?.makeCallbackToWebSVP("continueWatching", postData)
                }
            }
        })

        skipToNextButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                // Only the first tap per video acts; onVideoChanged clears the flag.
                if (!skipToNextButtonClicked) {
                    val videoPlayerActivity = activity as VideoPlayerActivity?
                    skipToNextButtonClicked = true
                    // play next when in playlist
                    if (videoPlayerActivity?.videoPlaylist?.hasMoreVideos() == true) {
                        val postData: MutableMap<String, String> = HashMap()
                        // An empty id is sent when no next video is found.
                        postData["videoId"] = videoPlayerActivity.videoPlaylist?.getNextVideo(false)?.videoId ?: ""
                        postData["origin"] = "skip-click"
                        videoPlayerActivity.makeCallbackToWebSVP("autoplay", postData)
                        videoPlayerActivity.playNext(0, false)
                    } else { // treat like end of playlist when playing single episode
                        // A single episode stops and reports the end with the same "skip-click"
                        // origin used for the playlist case.
                        videoPlayer.stop()
                        videoPlayerActivity?.onVideoEnded("skip-click")
                    }

                }
            }
        })

        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    // Stores the position the preview surface reports for the dragged value, so
                    // the release seeks to the frame that was shown.
                    thumbnailProgress = thumbnailSurface?.progress(progress) ?: progress;
                    // With no current video the time text becomes null.
                    val remainingTimeInSeconds = currentVideo?.contentDuration?.let { getRemainingTime(it, thumbnailProgress) }
                    remainingTimeText.text = remainingTimeInSeconds?.let { "-" + TimeUtil.secondsToTime(it.toLong()) }
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                // While isSeeking is true, setProgress ignores player positions and hiding is
                // refused, so the bar stays where the finger is.
                isSeeking = true
                showControls(false)
                // Starts at the current position, so a touch without a user-driven progress change
                // seeks to where playback already is.
                thumbnailProgress = seekBar.progress
                // A surface parked in the small continue-watching container is moved back to its
                // original parent for the full-size preview.
                if (smallThumbSurface) {
                    val imageContainer = continueWatchingView.findViewById<FrameLayout>(R.id.barnplay_player_continue_watching_image_container)
                    imageContainer.removeView(thumbnailSurface)
                    thumbnailSurfaceParent?.addView(thumbnailSurface)
                    continueWatchingView.visibility = View.GONE
                    smallThumbSurface = false
                }
                videoPlayer.pause()
                thumbnailSurface?.setVisible(true)
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                if (currentVideo == null) {
                    isSeeking = false
                    return
                }
                // Live video cannot seek past secondaryProgress, e.g. a drag to 130000 with
                // secondaryProgress 120000 seeks to 120000.
                if (currentVideo?.isLive == true && thumbnailProgress > secondaryProgress) {
                    videoPlayer.seek(secondaryProgress.toLong())
                } else {
                    videoPlayer.seek(thumbnailProgress.toLong())
                }
                thumbnailSurface?.setVisible(false)
                isSeeking = false

                // After the seek the surface returns to the marker if playback is still before the
                // resume point.
                if (shouldShowContinueWatchingView() && !smallThumbSurface) {
                    setContinueWatchingThumbSurface()
                }
            }
        })

        // guideEnd values here are the layout's own margins, taken before any navigation bar
        // adjustment.
        val layoutParams: ConstraintLayout.LayoutParams = rightBoundsGuideLine.layoutParams as ConstraintLayout.LayoutParams
        originalRightBoundsMargin = layoutParams.guideEnd

        val layoutParamsBottom: ConstraintLayout.LayoutParams = bottomBarTopGuideLine.layoutParams as ConstraintLayout.LayoutParams
        originalBottomBarTopMargin = layoutParamsBottom.guideEnd

        val layoutParamsBottomBarBottomGuideLine: ConstraintLayout.LayoutParams = bottomBarBottomGuideLine.layoutParams as ConstraintLayout.LayoutParams
        originalBottomBarBottomMargin = layoutParamsBottomBarBottomGuideLine.guideEnd

        remainingTimeText.text = "-00:00"
    }

    override fun onDetach() {
        super.onDetach()
        uiHandler.removeCallbacksAndMessages(null)
        videoPlayer.removeListener(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        uiHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Removing before posting keeps at most one refresh pending, however many events arrive.
     */
    private fun requestUiRefresh() {
        uiHandler.removeCallbacks(refreshRunnable)
        uiHandler.post(refreshRunnable)
    }

    /**
     * Redraws titles, seek bar range, play/pause icon and bottom-bar visibility from the player
     * state; it returns early once the fragment is not added.
     */
    private fun refreshUI() {
        if (!isAdded) {
            return
        }
        val state = videoPlayer.getState()

        seekBar.max = duration

        header.text = firstRow
        subheader.text = secondRow

        when (state) {
            VideoPlayerState.IDLE -> {
                setBottomBarVisibility(View.GONE)
            }
            VideoPlayerState.LOADING -> {
                val visibility: Int

                // A seek puts the player into LOADING, so the bar stays only while the user is
                // dragging.
                if (!isSeeking) {
                    visibility = View.GONE
                } else {
                    visibility = View.VISIBLE
                }

                setBottomBarVisibility(visibility)
            }
            VideoPlayerState.LOADED -> {
                setBottomBarVisibility(View.VISIBLE)
            }
            VideoPlayerState.PLAYING -> {
                // Placement is retried on each PLAYING refresh until positionContinueWatchingView
                // succeeds.
                if (!continueWatchingViewPositioned) {
                    positionContinueWatchingView()
                }

                playPauseButton.setImageResource(R.drawable.ic_barnplay_pause_white)
                setBottomBarVisibility(View.VISIBLE)
            }
            VideoPlayerState.PAUSED -> {
                setBottomBarVisibility(View.VISIBLE)
                playPauseButton.setImageResource(R.drawable.ic_barnplay_play_white)
            }
            else -> {
                //no-op
            }
        }

        // Runs after the state branch, so for non-timeshift video it overrides the VISIBLE set
        // just above.
        if (!timeshift && currentVideo != null) {
            remainingTimeText.visibility = View.GONE
            seekBar.visibility = View.GONE
        }
    }

    /**
     * True only with a resume point, a placed marker, playback before that point and no drag; once
     * playback passes it the point is cleared, e.g. time 300000 and progress 310000 return false
     * and set the time to 0.
     */
    private fun shouldShowContinueWatchingView(): Boolean {
        if (continueWatchingTime > 0 && continueWatchingViewPositioned && progress < continueWatchingTime) {
            if (isSeeking) {
                // Keep view gone while seeking
                return false
            }
            if (!thumbnailSurfaceAtContinueWatching) {
                // Latches true when the surface moves to a position other than the one asked for,
                // which means it reaches the resume point.
                thumbnailSurfaceAtContinueWatching = thumbnailSurface != null && thumbnailSurface?.progress(continueWatchingTime) != continueWatchingTime
            }
            if (thumbnailSurfaceAtContinueWatching) {
                thumbnailSurface?.visibility = View.VISIBLE
            }

            return true
        }

        if (continueWatchingViewPositioned) {
            continueWatchingTime = 0
        }

        return false
    }

    /**
     * showOnlyTopControls overrides the requested visibility for every bottom-bar view.
     */
    private fun setBottomBarVisibility(shouldBeVisible: Int) {
        val visibilityToSet: Int;

        if (showOnlyTopControls) {
            visibilityToSet = View.GONE
        }
        else {
            visibilityToSet = shouldBeVisible
        }

        playPauseButton.visibility = visibilityToSet
        seekBar.visibility = visibilityToSet
        remainingTimeText.visibility = visibilityToSet
        // INVISIBLE rather than GONE keeps the button's space in the layout.
        subtitleButton.visibility = if (hasSubtitlesInSwedish()) visibilityToSet else View.INVISIBLE
        // The marker is GONE whenever shouldShowContinueWatchingView says so, which also runs its
        // side effects.
        continueWatchingView.visibility = if (!shouldShowContinueWatchingView()) View.GONE else visibilityToSet
    }

    /**
     * Regex.matches needs the whole code to match, so only "sv" counts, not "sv-SE"; a null
     * control gives false, and an item without a language code does not count.
     */
    private fun hasSubtitlesInSwedish(): Boolean = (subtitlesControl?.hasSubtitles() ?: false) && subtitlesControl?.availableSubtitleItems?.any { Regex("sv").matches(it.languageCode ?: "") } ?: false

    /**
     * Ignored while detached, while dragging, or when the position has not changed; otherwise it
     * stores the values and posts one display update, cancelling any pending one.
     */
    private fun setProgress(durationInMillis: Long, positionInMillis: Long) {
        if (isAdded && !isSeeking && positionInMillis != progress.toLong()) {
            uiHandler.removeCallbacks(updateProgressRunnable)
            progress = positionInMillis.toInt()
            secondaryProgress = durationInMillis.toInt()
            uiHandler.post(updateProgressRunnable)
        }
    }

    /**
     * Mixes units: duration in seconds, progress in ms; e.g. 90 s and 30500 ms give 59500 ms,
     * floored to 59 s, and anything at or below 0 gives 0.
     */
    private fun getRemainingTime(durationSeconds: Int, progressMillis: Int): Int {
        val remainingTimeInMillis = (durationSeconds * 1000) - progressMillis
        return if (remainingTimeInMillis > 0) remainingTimeInMillis / 1000 else 0
    }

    /**
     * Fades the root in or out, returning early when the state already matches.
     */
    private fun setControlsVisibility(desiredVisibility: Int) {

        val shouldShow = desiredVisibility == View.VISIBLE

        if (isControlsVisible == shouldShow) {
            return
        }

        // A refused hide forces the root visible instead.
        if (!shouldShow && (activity == null || isInErrorState || isShowingOverlay || isSeeking)) {
            thisView.visibility = View.VISIBLE
            return
        }

        uiHandler.removeCallbacks(null)

        // Show fades 0→1 in 200 ms, hide fades 1→0 in 800 ms.
        val alphaAnimation = AlphaAnimation((if (shouldShow) 0 else 1).toFloat(), (if (shouldShow) 1 else 0).toFloat())

        val duration = if (shouldShow) 200 else 800
        alphaAnimation.duration = duration.toLong()
        alphaAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
                isControlsVisible = shouldShow
            }

            override fun onAnimationEnd(animation: Animation) {
                animation.reset()
                // The final visibility is applied only when the fade ends.
                thisView.visibility = desiredVisibility
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })

        thisView.startAnimation(alphaAnimation)
    }

    /**
     * Each event ends in requestUiRefresh, so the views catch up whatever the event type.
     */
    override fun handle(event: VideoPlayerEvent) {
        when (event.type) {
            VideoPlayerEvent.Type.LOADED -> activity?.runOnUiThread(object : Runnable {
                override fun run() {
                    onVideoChanged(event)
                    // Progress resets to 0 with the resume point as secondary progress;
                    // setProgress skips this if progress is already 0.
                    setProgress(continueWatchingTime.toLong(), 0L)
                }
            })
            VideoPlayerEvent.Type.POSITION_UPDATED -> {
                val positionUpdatedEvent = event as VideoPlayerPositionUpdatedEvent
                // Secondary progress defaults to the resume point and is replaced by the event's
                // duration when isLive is non-null.
                var durationInMillis = continueWatchingTime
                if (currentVideo?.isLive != null) {
                    durationInMillis = positionUpdatedEvent.getDurationInMillis().toInt()
                }
                setProgress(durationInMillis.toLong(), positionUpdatedEvent.getPositionInMillis())
            }
            else -> {
            }
        }

        requestUiRefresh()
    }

    /**
     * Clears titles, duration, timeshift and the skip guard, then refills them from the new video;
     * e.g. contentDuration 1320 s gives duration 1320000.
     */
    private fun onVideoChanged(event: VideoPlayerEvent) {
        currentVideo = event.video
        firstRow = ""
        secondRow = ""
        duration = -1
        timeshift = false
        skipToNextButtonClicked = false

        showOnlyTopControls = false

        firstRow = currentVideo?.programTitle
        secondRow = currentVideo?.episodeTitle
        timeshift = currentVideo?.isSimulcast == false
        duration = currentVideo?.contentDuration?.times(1000) ?: duration

        val videoPlayerActivity = activity as VideoPlayerActivity?;
        // The skip button shows only when the playlist enables skipping.
        if (videoPlayerActivity?.videoPlaylist?.isSkipEpisodeEnabled() == true){
            skipToNextButton.visibility = View.VISIBLE
        } else {
            skipToNextButton.visibility = View.GONE
        }
    }

    /**
     * Tap on the player: shows hidden controls with auto-hide, toggles top-only mode while an
     * overlay is up, otherwise hides almost at once.
     */
    fun onClick() {
        if (!isControlsVisible) {
            showControls(true)
        } else if (isShowingOverlay) {
            // In error state this stays true; otherwise it flips.
            showOnlyTopControls = isInErrorState || !showOnlyTopControls
            return
        } else {
            hideControls(USER_ACTION_HIDE_CONTROLS_DELAY)
        }
    }

    /**
     * Cancels any pending hide and reschedules only when no error, overlay or drag blocks hiding.
     */
    fun hideControls(delayInMillis: Int) {
        uiHandler.removeCallbacks(hideRunnable)

        if (!isInErrorState && !isShowingOverlay && !isSeeking) {
            uiHandler.postDelayed(hideRunnable, delayInMillis.toLong())
        }
    }

    /**
     * Cancels pending show and hide, posts a show, optionally schedules the default auto-hide,
     * then refreshes.
     */
    fun showControls(autoHide: Boolean = true) {
        uiHandler.removeCallbacks(hideRunnable)
        uiHandler.removeCallbacks(showRunnable)

        uiHandler.post(showRunnable)

        if (autoHide) {
            hideControls(DEFAULT_HIDE_CONTROLS_DELAY)
        }

        requestUiRefresh()
    }

    /**
     * Top-only mode is set at once; the views change on the UI thread, with the message chosen by
     * connectivity.
     */
    fun showErrorView(isConnected: Boolean) {
        showOnlyTopControls = true

        activity?.runOnUiThread(object : Runnable {
            override fun run() {
                skipToNextButton.visibility = View.GONE
                showControls(false)
                errorTextView.text = getText(if (isConnected) R.string.player_error_message else R.string.player_not_connected_message)
                errorTextView.visibility = View.VISIBLE
            }
        });
    }

    fun hideErrorView() {
        showOnlyTopControls = false

        activity?.runOnUiThread(object : Runnable {
            override fun run() {
                errorTextView.visibility = View.GONE
            }
        });
    }

    /**
     * An autoplay overlay is always shown, replacing any current one; a non-autoplay request is
     * dropped while an overlay is up.
     */
    fun showNextEpisodeOverlay(fragmentManager: FragmentManager, autoplay: Boolean, videoModel: PlaylistItem) {
        if (autoplay) {
            Logger.log(TAG, "should show Next Episode Overlay centered")
        } else {
            if (isShowingOverlay) {
                return
            }

            Logger.log(TAG, "should show Next Episode overlay")
        }

        // The next video is preloaded before its overlay appears.
        videoPlayer.preload(videoModel.videoId)

        isShowingOverlay = true

        val layoutParamsRightBounds: ConstraintLayout.LayoutParams = rightBoundsGuideLine.layoutParams as ConstraintLayout.LayoutParams
        // Only the padding added by adjustMarginForNavBar, e.g. guideEnd 64 with original 16 gives
        // 48.
        val rightPadding = layoutParamsRightBounds.guideEnd - originalRightBoundsMargin

        val layoutParamsTopBounds: ConstraintLayout.LayoutParams = topBarTopGuideLine.layoutParams as ConstraintLayout.LayoutParams
        val topPadding = layoutParamsTopBounds.guideBegin

        nextOverlayFragment = VideoPlayerOverlayNextFragment.newInstance(videoModel, rightPadding, topPadding, autoplay)

        showOverlayFragment(fragmentManager, nextOverlayFragment, autoplay)
    }

    fun showEndscreenOverlay(supportFragmentManager: FragmentManager, endscreenTitles: ArrayList<EndscreenTitle>) {
        if (!isShowingOverlay) {
            Logger.log(TAG, "should show Endscreen overlay")

            isShowingOverlay = true

            val layoutParamsRightBounds: ConstraintLayout.LayoutParams = rightBoundsGuideLine.layoutParams as ConstraintLayout.LayoutParams
            val rightPadding = layoutParamsRightBounds.guideEnd - originalRightBoundsMargin

            val layoutParamsTopBounds: ConstraintLayout.LayoutParams = topBarTopGuideLine.layoutParams as ConstraintLayout.LayoutParams
            val topPadding = layoutParamsTopBounds.guideBegin

            var endscreenOverlayFragment = VideoPlayerOverlayEndscreenFragment.newInstance(endscreenTitles, topPadding, rightPadding)

            (activity as VideoPlayerActivity?)?.setSizeOfVideoPlayerFragment(true)

            showOverlayFragment(supportFragmentManager, endscreenOverlayFragment, false)
        }
    }

    /**
     * Switches to top-only controls, replaces any overlay tagged OVERLAY_FRAGMENT_TAG with the new
     * one in the centered or normal placeholder, and records the change on the back stack.
     */
    private fun showOverlayFragment(fragmentManager: FragmentManager, overlayFragment: Fragment?, showAtCenter: Boolean) {
        showOnlyTopControls = true
        activity?.runOnUiThread(object : Runnable {
            override fun run() {
                skipToNextButton.visibility = View.GONE
            }
        });

        showControls(false)


        val fragmentTransaction = fragmentManager.beginTransaction()
        val fragmentToRemove = fragmentManager.findFragmentByTag(VideoPlayerActivity.OVERLAY_FRAGMENT_TAG)
        if (null != fragmentToRemove) {
            Logger.info(TAG, "removing previous overlay dialog fragment")
            fragmentTransaction.remove(fragmentToRemove)
        }

        fragmentTransaction.addToBackStack(null)
        val fragmentPlaceholder = if (showAtCenter) R.id.player_overlay_centered_fragment_placeholder else R.id.player_overlay_fragment_placeholder

        // A null overlay returns before commit, so the removal above is not committed either.
        overlayFragment ?: return

        fragmentTransaction.add(fragmentPlaceholder, overlayFragment, VideoPlayerActivity.OVERLAY_FRAGMENT_TAG)

        fragmentTransaction.commit()
    }

    /**
     * Right padding is added only when positive; bottom padding is always added, e.g. original 24
     * plus 48 gives guideEnd 72.
     */
    fun adjustMarginForNavBar(rightPadding: Int, bottomPadding: Int) {
        val NAV_BAR_TAG = "adjustMarginForNavBar"
        Logger.log(TAG, "$NAV_BAR_TAG: right=$rightPadding bottom=$bottomPadding")

        val layoutParamsRightBounds: ConstraintLayout.LayoutParams = rightBoundsGuideLine.layoutParams as ConstraintLayout.LayoutParams
        layoutParamsRightBounds.guideEnd = if (rightPadding > 0) originalRightBoundsMargin + rightPadding else originalRightBoundsMargin
        rightBoundsGuideLine.layoutParams = layoutParamsRightBounds

        val layoutParamsBottomTop: ConstraintLayout.LayoutParams = bottomBarTopGuideLine.layoutParams as ConstraintLayout.LayoutParams
        layoutParamsBottomTop.guideEnd = originalBottomBarTopMargin + bottomPadding
        bottomBarTopGuideLine.layoutParams = layoutParamsBottomTop

        val layoutParamsBottomBottom: ConstraintLayout.LayoutParams = bottomBarBottomGuideLine.layoutParams as ConstraintLayout.LayoutParams
        layoutParamsBottomBottom.guideEnd = originalBottomBarBottomMargin + bottomPadding
        bottomBarBottomGuideLine.layoutParams = layoutParamsBottomBottom
    }

    /**
     * Clears the preview surface and stores the next resume point, which LOADED then uses as
     * secondary progress.
     */
    fun prepareForNewVideo(continueWatchingTime: Int) {
        thumbnailSurface?.clear()
        this.continueWatchingTime = continueWatchingTime
        // Lets refreshUI while playing position the view again for the new video.
        continueWatchingViewPositioned = false
    }

    /**
     * Needs a resume point and a thumbnail surface; it places the marker over the bar at that
     * point and moves the surface into it.
     */
    private fun positionContinueWatchingView() {
        if (continueWatchingTime <= 0 || thumbnailSurface == null) {
            return
        }

        // Retried on each refresh while playing until the bar is laid out and the result is positive.
        val xPositionOnSeekBar = getXPositionOnSeekBar(continueWatchingTime)

        //Not ready to position view
        if (xPositionOnSeekBar <= 0) {
            return
        }

        // The computed x becomes the marker's left margin.
        val layoutParams = continueWatchingView.layoutParams as ViewGroup.MarginLayoutParams
        layoutParams.leftMargin = xPositionOnSeekBar
        continueWatchingView.layoutParams = layoutParams
        setContinueWatchingThumbSurface()
        continueWatchingViewPositioned = true
    }

    /**
     * The surface must already have a parent, which is recorded so it can be put back later.
     */
    fun setThumbnailSurface(thumbnailSurface: ThumbnailSurface) {
        this.thumbnailSurface = thumbnailSurface
        thumbnailSurfaceParent = this.thumbnailSurface!!.parent as ViewGroup
    }

    /**
     * Moves the surface from its original parent into the marker's image container and moves the
     * preview to the resume point.
     */
    fun setContinueWatchingThumbSurface() {
        if (thumbnailSurface != null && thumbnailSurfaceParent != null) {
            val thumbnailContainerView = continueWatchingView.findViewById<FrameLayout>(R.id.barnplay_player_continue_watching_image_container)
            thumbnailSurfaceParent!!.removeView(thumbnailSurface)

            // The surface is added only if removal left it without a parent; either way
            // smallThumbSurface becomes true.
            if (thumbnailSurface?.parent == null) {
                thumbnailContainerView.addView(thumbnailSurface)
                thumbnailSurface?.progress(continueWatchingTime)
                // On releases before Lollipop, draw order decides stacking, so the play icon is
                // raised above the newly added surface.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    continueWatchingView.findViewById<View>(R.id.barnplay_player_overlay_next_image_play).bringToFront()
                }
                continueWatchingView.visibility = if (shouldShowContinueWatchingView()) View.VISIBLE else View.GONE
                if (thumbnailSurfaceAtContinueWatching) {
                    thumbnailSurface?.visibility = View.VISIBLE
                }
                smallThumbSurface = true
            } else {
                smallThumbSurface = true
                Logger.log(javaClass.canonicalName, "thumbnailSurface has parent: " + thumbnailSurface!!.parent)
            }
        }
    }

    /**
     * @param time the position on the seek bar's scale at which to place the continueWatchingView
     * @return -1 if positioning the view is undesirable or unable; else the margin to apply to the view otherwise.
     */
    private fun getXPositionOnSeekBar(time: Int): Int {
        // E.g. left 40, width 1000, padding 20/20 give a 960 track; time 300000 of max 1200000
        // gives 240 + 20 + 40 = 300, minus half a 100-wide marker = 250.
        val seekBarPositionX = seekBar.left
        val seekBarWidth = seekBar.width

        // A bar not yet laid out has width 0, so placement waits for a later refresh.
        if (seekBarWidth == 0) {
            return -1
        }

        val seekBarPadding = (seekBarWidth
                - seekBar.paddingLeft
                - seekBar.paddingRight)

        val ratio = time.toDouble() / seekBar.max.toDouble()
        val seekBarProgressPadding = seekBar.paddingLeft + Math.round(seekBarPadding * ratio).toInt()

        //Position the center of the continueWatchingView where the drag handle would be
        return seekBarPositionX + seekBarProgressPadding - continueWatchingView.width / 2
    }
}
