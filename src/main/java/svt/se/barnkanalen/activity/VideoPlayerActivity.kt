/*
 * Full-screen native video playback, driven by a JSON playlist that arrives either as an intent
 * extra from the web layer or as a nested query parameter of an external link. onCreate parses the
 * playlist, then builds the player, the player fragment and the controls fragment in that order,
 * and the first onResume starts the first video. Player events, statistics events and application
 * state changes all feed back into the shared playlist and the error state, and most of them are
 * reported to the web layer through JavascriptController. Listeners and the network receiver are
 * registered in onResume and removed in onPause, and every path that closes the screen goes
 * through finish().
 */
package svt.se.barnkanalen.activity

import android.app.Activity
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Point
import android.graphics.Rect
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment

import java.util.Collections

import org.json.JSONException
import org.json.JSONObject

import se.norsazo.player.PlaybackParametersBuilder
import se.norsazo.player.SubtitlesControl
import se.norsazo.player.VideoPlayer
import se.norsazo.player.VideoPlayerBuilder
import se.norsazo.player.VideoPlayerFragment
import se.norsazo.player.VideoPlayerFragmentBuilder
import se.norsazo.player.event.VideoPlayerEvent
import se.norsazo.player.event.VideoPlayerEventListener
import se.norsazo.player.exoplayer.ExoVideoPlayerFragment
import se.norsazo.player.model.MmsUiStatistics
import se.norsazo.player.registry.DefaultVideoRegistry
import se.norsazo.player.statistics.DefaultComscoreStatisticsReporter
import se.norsazo.player.statistics.VideoPlayerStatsEvent
import se.norsazo.player.statistics.VideoPlayerStatsEventListener

import svt.se.barnkanalen.R
import svt.se.barnkanalen.application.ApplicationState
import svt.se.barnkanalen.application.ApplicationStateListener
import svt.se.barnkanalen.application.BarnplayApplication
import svt.se.barnkanalen.chromecast.CastUtil
import svt.se.barnkanalen.javascript.JavascriptController
import svt.se.barnkanalen.models.NativeVideoPlayer.NativePlayerPlaylist
import svt.se.barnkanalen.network.NetworkManager
import svt.se.barnkanalen.utils.Constants
import svt.se.barnkanalen.utils.Logger
import svt.se.barnkanalen.utils.logExceptionToSentry
import svt.se.barnkanalen.video.CustomVideoRegistry
import svt.se.barnkanalen.video.VideoPlayerControlsFragment
import svt.se.barnkanalen.video.VideoPlayerEventValidator

/**
 * Listens to the player for playback events and to ApplicationState for app-wide state changes,
 * reacting to both on the UI thread.
 */
class VideoPlayerActivity : AppCompatActivity(), VideoPlayerEventListener, ApplicationStateListener {

	companion object {
		private val TAG: String = VideoPlayerActivity::class.java.simpleName
		val OVERLAY_FRAGMENT_TAG = "videoOverlay";
        /**
         * Retry checks use <=, so counts 0 and 1 both pass and two automatic retries happen before
         * the error view is shown.
         */
        private val MAX_ERROR_RETRIES = 1;

		/**
		 * Starts the player for a result with the playlist as a String extra; onCreate reads it
		 * back under the same "playlist" key.
		 */
		fun open(mainActivity: Activity, playlistJson: String) {
			val intent = Intent(mainActivity, VideoPlayerActivity::class.java)
			intent.putExtra("playlist", playlistJson)
			mainActivity.startActivityForResult(intent, Constants.RequestCode.videoPlayerActivity)
		}
	}

	private var videoPlayerFragment: VideoPlayerFragment? = null
	private var playerControlsFragment: VideoPlayerControlsFragment? = null
	/**
	 * Playback position in seconds, taken from POSITION_UPDATED and saved across instance state;
	 * loadAndPlayVideo converts it back to milliseconds.
	 */
	private var playerPosition: Long = 0
	/**
	 * Last position in seconds reported as "timeupdate"; reset whenever a video is loaded so that
	 * reporting counts from the load point.
	 */
	private var previousSentPosition: Long = 0
	/**
	 * Set by handleError and cleared only by the next PLAYING event, which also resets
	 * errorRetries.
	 */
	var isInErrorState: Boolean = false
        private set
    private var errorRetries: Int = 0
	/**
	 * Set by safeFinishActivity just before finish(), so finish() knows not to send the
	 * "non-human-termination" close event.
	 */
	private var isSafeFinish: Boolean = false
    /**
     * True when the activity was opened from an external URI; it silences every callback to the
     * web layer and makes a video end close the screen.
     */
    private var externallyInitiated = false
	private var isVideoPlayerScaledDown: Boolean = false

    var videoPlaylist: NativePlayerPlaylist? = null
        private set

    private var videoRegistry: DefaultVideoRegistry? = null
	private var mContentView: View? = null
	private var playerEventValidator: VideoPlayerEventValidator? = null

    private var videoPlayer: VideoPlayer? = null
    private var subtitlesControl: SubtitlesControl? = null
	private var finishing: Boolean = false
	/**
	 * Upper bandwidth from the playlist; 0 means no limit is passed to the playback parameters.
	 */
	private var maxBandwidth: Int = 0

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// The order below matters: the playlist must be parsed before buildVideoPlayer reads
		// maxBandwidth, the registry must exist before the player is built, and the player must
		// exist before the fragment builder and controls receive it.
		setContentView(R.layout.activity_video_player)

		mContentView = findViewById(R.id.activity_video_player_layout)

		Logger.log("onCreate $this")

		playerEventValidator = VideoPlayerEventValidator()
        playerEventValidator!!.init()

        videoRegistry = CustomVideoRegistry(this)

		// Any tap on the root layout is forwarded to the controls fragment, which
		// initPlayerControlsFragment sets later in onCreate, before any tap can arrive.
		mContentView!!.setOnClickListener { playerControlsFragment!!.onClick() }

		// A String extra comes back through getSerializableExtra because String is Serializable;
		// null means the activity was not started through open().
		val jsonPlaylist = intent.getSerializableExtra("playlist") as String?

		if (jsonPlaylist != null) {
			try {
				videoPlaylist = NativePlayerPlaylist.parseJSON(jsonPlaylist)
				Logger.log(TAG, "Playlist: " + videoPlaylist!!.toString())
				maxBandwidth = videoPlaylist!!.getMaxBandwidth()
			} catch (e: JSONException) {
				logExceptionToSentry(e);
				Logger.error(javaClass.simpleName, "Error when parsing playlist json data", e)
				videoPlaylist = null
			}

		} else {
			val url = intent.data
			if (url != null) {
                externallyInitiated = true;
				loadPlaylistFromExternal(url)
			} else {
				Logger.error(TAG, "no received url in intent")
				videoPlaylist = null
			}
		}

		buildVideoPlayer()

		buildVideoPlayerFragment()

        initPlayerControlsFragment()

		// The error is raised only after the fragments exist, because handleError hides the player
		// fragment and shows the controls' error view; retry is disabled because there is nothing
		// to resume.
		if (videoPlaylist == null) {
			handleError("no playlist", false)
		}

        hideSystemUI();
	}

    /**
     * Immersive mode can be dropped when the window loses focus, for example behind a dialog, so
     * it is applied again when focus returns.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus)
            hideSystemUI();
    }


    /**
     * Immersive flags exist only from KitKat on, so older devices keep the system bars.
     */
    private fun hideSystemUI() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			this.window.decorView.apply {
				systemUiVisibility = (
						// Set the content to appear under the system bars so that the
						// content doesn't resize when the system bars hide and show.
						View.SYSTEM_UI_FLAG_LAYOUT_STABLE
								or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
								or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
								// Hide the nav bar and status bar
								or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
								or View.SYSTEM_UI_FLAG_FULLSCREEN
								// Keep the app content focused on the bottom of the screen even when
								// controls appear on top of it
								or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
						)
				// Without this listener, bars revealed by the user would stay visible until the
				// window next regains focus.
				setOnSystemUiVisibilityChangeListener({ visibility ->
					if ((visibility and View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
						// Re-apply the immersive flags when the system bars come back
						systemUiVisibility = (
								// Set the content to appear under the system bars so that the
								// content doesn't resize when the system bars hide and show.
								View.SYSTEM_UI_FLAG_LAYOUT_STABLE
										or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
										or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
										// Hide the nav bar and status bar
										or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
										or View.SYSTEM_UI_FLAG_FULLSCREEN
										// Keep the app content focused on the bottom of the screen even when
										// controls appear on top of it
										or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
								)
					}
				}
				)
			}
        }
    }

    /**
     * Starts true so that an error raised during onCreate can still commit fragment transactions.
     */
    private var safeToCommit: Boolean = true

    override fun onSaveInstanceState(outState: Bundle) {
        // Cleared before saving so that handleError stops committing fragment transactions. It is
        // set again in onResume.
        safeToCommit = false;
        super.onSaveInstanceState(outState)
        // Saved in seconds; onRestoreInstanceState reads it back before the first onResume uses it
        // as the start position.
        outState.putLong("playerPosition", playerPosition);
        Logger.log(this.javaClass.canonicalName, "onSaveInstanceState")
    }

    /**
     * The flag is set again here as well as in onResume, so restored state allows commits again
     * straight away.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        safeToCommit = true;
        super.onRestoreInstanceState(savedInstanceState);
        playerPosition = savedInstanceState.getLong("playerPosition")
        Logger.log(this.javaClass.canonicalName, "onRestoreInstanceState, playerPosition: " + playerPosition)
    }

    override fun onRestart() {
        Logger.log("onRestart $this");
        super.onRestart()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        Logger.log(TAG, "onConfigurationChanged")
    }

    override fun onStop() {
        Logger.log("onStop $this");
        super.onStop()
    }

    override fun onDestroy() {
        Logger.log("onDestroy $this");
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()

        Logger.log(TAG, "onPause()")
        // Every registration here undoes one from onResume, so the activity gets no player, state
        // or network callbacks while paused.
        this.videoPlayer?.removeListener(this)
        ApplicationState.getInstance().removeListener(this);
        applicationContext.unregisterReceiver((this.applicationContext as BarnplayApplication).networkReceiver)
        NetworkManager.getInstance().stopListening(this);
    }

    /**
     * Separates the first resume, which starts playback, from later resumes, which only reattach
     * the existing player to the controls.
     */
    private var firstTime = true;
	override fun onResume() {
		super.onResume()

		Logger.log(TAG, "onResume()")
        safeToCommit = true
        ApplicationState.getInstance().addListener(this)
        applicationContext.registerReceiver((this.applicationContext as BarnplayApplication).networkReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        NetworkManager.getInstance().startListening(this)

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			// The hard cast assumes the builder produced an ExoVideoPlayerFragment; any other
			// fragment type would throw here.
			val thumbnailSurface = (videoPlayerFragment as ExoVideoPlayerFragment).thumbnailView
			if (thumbnailSurface != null) {
				playerControlsFragment?.setThumbnailSurface(thumbnailSurface)
			}
		}
        if (firstTime) {
			firstTime = false
			playerControlsFragment?.showControls(false)

            // Subtitle control is fetched on the first resume, once the player fragment's commit
            // from onCreate has gone through.
            if (subtitlesControl == null) {
				subtitlesControl = videoPlayerFragment?.subtitlesControl
                playerControlsFragment?.subtitlesControl = subtitlesControl
			}
			if (videoPlaylist != null) {
				if (videoPlaylist!!.hasMoreVideos()) {
					// The first video starts at playerPosition, which is 0 on a fresh start or the
					// restored value after a recreation.
					playNext(playerPosition, false)
				}
			}

        } else {
			Logger.log(TAG, "Resuming, not first time")
            videoPlayer?.let {
                playerControlsFragment!!.setPlayer(videoPlayer!!)
            }
			playerControlsFragment!!.showControls(false)
        }
		// Pairs with removeListener in onPause; the !! requires buildVideoPlayer to have produced
		// a player.
		videoPlayer!!.addListener(this)
	}

	/**
	 * Every exit path comes here, and the isFinishing check makes sure the release, the close
	 * callback and the state change happen once even if finish() is called again.
	 */
	override fun finish() {
		Logger.log(TAG, "finish() in $this");
		if (!isFinishing) {
			finishing = true;
			if (videoPlayer != null) {
				Logger.log(TAG, "finish, releasing videoPlayer ${this.videoPlayer}")
				videoPlayer!!.release()
			}
			// A close that did not go through safeFinishActivity is reported to the web layer with
			// origin "non-human-termination".
			if (!isSafeFinish) {
				val extraParams = mutableMapOf<String, String>()
				extraParams["origin"] = "non-human-termination"
				makeCallbackToWebSVP("closed", extraParams)
			}
            // Keeps NETWORK_DISCONNECT if that is the current state, so the app does not leave
            // offline mode just because the player closed; in any other state it returns to MAIN.
            val stateType = if (ApplicationState.getInstance().currentState === ApplicationState.Type.NETWORK_DISCONNECT) ApplicationState.Type.NETWORK_DISCONNECT else ApplicationState.Type.MAIN;
			ApplicationState.getInstance().changeState(stateType, "")
		}
		super.finish()
	}

	private fun buildVideoPlayerFragment() {
		// The fragment wraps the already built player, so buildVideoPlayer must have run first;
		// thumbnail scrolling is enabled only from Lollipop, matching the thumbnail surface check
		// in onResume.
		videoPlayerFragment = VideoPlayerFragmentBuilder(videoPlayer)
				.setShowsDialog(false)
				.setToggleFullscreenOnTouch(false)
				.setEnableThumbnailScrolling(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
				.build()

		videoPlayerFragment!!.setStyle(DialogFragment.STYLE_NO_FRAME, 0)

		supportFragmentManager
				.beginTransaction()
				.replace(R.id.player_fragment_placeholder, videoPlayerFragment!!)
				.commit()
	}

	/**
	 * Only a positive maxBandwidth sets a cap; with the default 0 the builder's own default
	 * applies.
	 */
	private fun buildVideoPlayer() {
		val playbackParametersBuilder = PlaybackParametersBuilder()
		if (maxBandwidth > 0) {
			playbackParametersBuilder.maxBandwidth(maxBandwidth)
		}
		videoPlayer = VideoPlayerBuilder(this)
				.setVideoRegistry(videoRegistry)
				.registerPlayerAnalyticsListener(statsEventListener)
				.setPlaybackParameters(playbackParametersBuilder.build())
                .registerStatisticsReporter(DefaultComscoreStatisticsReporter(this,
                        mapOf(Pair("svt_domain", "broadcaster.example"),
                              Pair("svt_app", "barnplay")
                        )))
				.build()

		Logger.log(TAG, "built VideoPlayer $videoPlayer")
	}

	private fun initPlayerControlsFragment() {
		// The controls fragment is declared in the layout, so it exists after setContentView and
		// is looked up rather than created.
		playerControlsFragment = supportFragmentManager.findFragmentById(R.id.player_controls_fragment) as VideoPlayerControlsFragment
		if (videoPlayer != null) {
			playerControlsFragment!!.setPlayer(videoPlayer!!)
		}
	}

	override fun handle(event: VideoPlayerEvent) {
		// Every event is passed to the validator against the current player before it is handled.
		videoPlayer?.let { playerEventValidator!!.validateEvent(event, it) }

		when (event.type) {
			VideoPlayerEvent.Type.LOADING -> Logger.log(TAG, "LOADING VIDEO")
			VideoPlayerEvent.Type.LOADED -> {
				Logger.log(TAG, "LOADED VIDEO")

			}
			VideoPlayerEvent.Type.PLAYING -> {
				Logger.log(TAG, "PLAYING VIDEO")
				// The first PLAYING after an error only clears the error state and view; the
				// normal "playing" callback and control auto-hide happen on the other PLAYING
				// events.
				if (isInErrorState) {
                    Logger.log(TAG, "Resetting errorState")
					isInErrorState = false
					errorRetries = 0
                    playerControlsFragment!!.hideErrorView()

                } else {
					playerControlsFragment!!.hideControls(VideoPlayerControlsFragment.DEFAULT_HIDE_CONTROLS_DELAY)
					val video = videoPlaylist!!.getCurrentVideo()
					if (video != null) {
						val extraParams = Collections.singletonMap("videoId", video.videoId) as Map<String, String>
						makeCallbackToWebSVP("playing", extraParams)
					}
				}
			}
			VideoPlayerEvent.Type.ERROR -> {
				Logger.error(TAG, event.toString())
                handleError(event.toString(), true);
            }
            VideoPlayerEvent.Type.POSITION_UPDATED -> {
                // The player reports milliseconds and the activity keeps whole seconds, so 125400
                // ms becomes 125.
                this.playerPosition = event.positionInMillis / 1000
                val video = videoPlaylist!!.getCurrentVideo()
                // The overlay is shown once the position enters the last preloadTime of the
                // content, both compared with playerPosition in seconds: with contentDuration 600
                // and preloadTime 15 it appears from 585. Seeking back before that point hides the
                // overlay and restores the player view.
                if (video != null && playerPosition >= event.video.contentDuration!! - video.preloadTime) {
                    if (!playerControlsFragment!!.isShowingOverlay) {
                        showVideoOverlay(false)
                    }
                } else {
                    if (playerControlsFragment!!.isShowingOverlay) {
                        showVideoPlayerFragment()
                        removeOverlays()
                    }
                }

                // Reports at most one "timeupdate" per 10 seconds of movement in either direction:
                // after sending 20, the next one goes at 30, or at 10 after a seek backwards.
                if (Math.abs(this.playerPosition - this.previousSentPosition) >= 10) {
                    previousSentPosition = playerPosition;
                    makeCallbackToWebSVP("timeupdate", Collections.singletonMap("position", previousSentPosition.toString()))
                }
            }
            VideoPlayerEvent.Type.ENDED -> {
                Logger.log(TAG, "VIDEO ENDED from " + event.fromState)

                onVideoEnded("ended")
            }
        }
    }

    /**
     * All events are converted to a JSON object string and passed to JavascriptController on the
     * UI thread; when externallyInitiated is set they are dropped.
     */
    fun makeCallbackToWebSVP(eventType: String, customData: Map<String, String>) {
        if (!externallyInitiated) {
            val jsonMap = JSONObject(customData).toString()
            Logger.log(TAG, "sending event: $eventType with data: $customData")
            this.runOnUiThread { JavascriptController.getInstance().onNativePlayerEvent(eventType, jsonMap) }
        }
    }

    /**
     * Same JSON conversion and UI thread hand-off as makeCallbackToWebSVP, but for tracking
     * events, and likewise skipped for external starts.
     */
    fun makeCallbackToWebDataSDK(eventType: String, customData: Map<String, String>) {
        if (!externallyInitiated) {
            val jsonMap = JSONObject(customData).toString()
            Logger.log(TAG, "sending event: $eventType with data: $customData")
            this.runOnUiThread { JavascriptController.getInstance().onNativePlayerTrackingEvent(eventType, jsonMap) }
        }
    }

    /**
     * Turns the player's statistics events into tracking calls; start and completion carry the
     * video id and session id, heartbeats carry no data.
     */
    private val statsEventListener = VideoPlayerStatsEventListener { event ->
        when (event.type) {
            VideoPlayerStatsEvent.Type.HEART_BEAT -> makeCallbackToWebDataSDK("trackHeartBeat", mapOf())
            VideoPlayerStatsEvent.Type.STARTED -> makeCallbackToWebDataSDK("trackVideoStart", mapOf(
                    Pair("id", event.video.svtId),
                    Pair("playbackId", event.sessionId)
            ))
            VideoPlayerStatsEvent.Type.COMPLETED -> makeCallbackToWebDataSDK("trackVideoCompletion", mapOf(
                    Pair("id", event.video.svtId),
                    Pair("playbackId", event.sessionId)
            ))
        }
    }


	/**
	 * State events are handled on the UI thread, because handling them touches fragments and the
	 * player.
	 */
	override fun handle(event: ApplicationState.Event) {
		this@VideoPlayerActivity.runOnUiThread { handleApplicationStateChange(event) }
	}

	private fun handleApplicationStateChange(event: ApplicationState.Event) {
		when (event.currentState) {
			// A valid payload is a new playlist, which replaces the current one and starts its
			// next video from 0.
			ApplicationState.Type.VIDEO_NATIVE -> if (event.hasValidPayload()) {
				parseLoadAndPlay(event.payload)
            }
            ApplicationState.Type.NETWORK_DISCONNECT -> {
                Logger.log(TAG, "Processing NETWORK_DISCONNECT state");
            }
            ApplicationState.Type.NETWORK_CONNECTED -> {
                Logger.log(TAG, "Processing NETWORK_CONNECTED state");
                // When the network comes back after an error, playback resumes if the retry budget
                // allows; this uses the same errorRetries counter as handleError.
                if (isInErrorState) {
                    if (errorRetries <= VideoPlayerActivity.MAX_ERROR_RETRIES) {
                        errorRetries++;
                        playerControlsFragment!!.hideErrorView()
                        resumePlaying()
                    }
                }
                // A payload that does not name a cast event ends handling here; a connecting or
                // connected cast closes the activity and asks for portrait orientation.
                val castEvent = CastUtil.ChromecastInternalEvent.fromString(event.payload) ?: return
                if (castEvent == CastUtil.ChromecastInternalEvent.Connecting || castEvent == CastUtil.ChromecastInternalEvent.Connected) {
                    Logger.log(TAG, "Connecting to Chromecast video, shutting down activity")
                    safeFinishActivity("chromecast")
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                }
            }
            ApplicationState.Type.VIDEO_CHROMECAST -> {
                val castEvent = CastUtil.ChromecastInternalEvent.fromString(event.payload) ?: return
                if (castEvent == CastUtil.ChromecastInternalEvent.Connecting || castEvent == CastUtil.ChromecastInternalEvent.Connected) {
                    Logger.log(TAG, "Connecting to Chromecast video, shutting down activity")
                    safeFinishActivity("chromecast")
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                }
            }
            // The web layer asked to close the player, so the close is reported with origin
            // "web-init-close".
            ApplicationState.Type.VIDEO_NATIVE_CLOSE -> safeFinishActivity("web-init-close")
            else -> Logger.log(TAG, "Application state change not handled")
        }
    }

    /**
     * The error state is set before the commit check, so a PLAYING event or a reconnect can still
     * clear or retry it later.
     */
    private fun handleError(message: String, allowRetry: Boolean) {
        isInErrorState = true;
        Logger.error(TAG, "Error received:" + message)
        if (!safeToCommit) {
            return
        }

		// Treated as connected only if the app is not in NETWORK_DISCONNECT and NetworkManager
		// also reports a connection.
		val connected = ApplicationState.getInstance().currentState !== ApplicationState.Type.NETWORK_DISCONNECT && NetworkManager.getInstance().isConnected(this)
		// Retry resumes the current video at the last known position; otherwise the error is
		// reported, the player and overlays are hidden, and the error view is told whether the
		// device is online.
		if (connected && allowRetry && errorRetries <= MAX_ERROR_RETRIES && videoPlaylist != null) {
			errorRetries++
			resumePlaying()
		}
		else {
			makeCallbackToWebSVP("error", Collections.singletonMap("description", message))
			hideVideoPlayerFragment()
			removeOverlays()
			runOnUiThread { playerControlsFragment!!.showErrorView(connected) }
		}
	}

	/**
	 * Restores the full player view and controls, then loads the playlist's next video;
	 * getNextVideo is called with true here and with false wherever the next video is only shown
	 * or preloaded.
	 */
	fun playNext(position: Long, fromEndscreen: Boolean) {
		showVideoPlayerFragment()
		removeOverlays()
		playerControlsFragment?.showOnlyTopControls = false
		playerControlsFragment?.showControls(false)

		val nextVideo = videoPlaylist!!.getNextVideo(true)

		// The playlist's startPosition is multiplied by 1000 before it goes to the controls, while
		// the player is started at the given position, which loadAndPlayVideo turns from seconds
		// into milliseconds.
		val startPosition = nextVideo.startPosition * 1000
		playerControlsFragment!!.prepareForNewVideo(startPosition)
		nextVideo.videoId?.let { loadAndPlayVideo(it, position, fromEndscreen) }
	}

	/**
	 * Reloads the current video rather than the next one, marked as autoplay, starting from the
	 * last position reported by POSITION_UPDATED.
	 */
	private fun resumePlaying() {
		runOnUiThread {
			showVideoPlayerFragment()
			removeOverlays()

			Logger.log(TAG, "Resuming video after error at position: $playerPosition")
			val currentVideo = videoPlaylist!!.getCurrentVideo()
			if (currentVideo?.videoId != null) {
				// Position is given in seconds; loadAndPlayVideo converts it
				loadAndPlayVideo(currentVideo.videoId!!, playerPosition, true)
			}
		}
	}

	/**
	 * Takes the start position in seconds and passes milliseconds to the player; storing it as
	 * previousSentPosition means a load at 120 sends its next "timeupdate" at 130.
	 */
	fun loadAndPlayVideo(videoId: String, previousSentPosition: Long, isAutoPlay: Boolean) {
        this.videoPlayer!!.loadAndPlay(videoId, previousSentPosition * 1000, MmsUiStatistics(isAutoPlay))

        this.previousSentPosition = previousSentPosition

        Logger.log(TAG, "Playing next episode: $videoId with squeezeTime: ${this.videoPlaylist?.getCurrentVideo()?.preloadTime}")
    }

    /**
     * Playlists from the web layer replace the current one and start its next video from the
     * beginning; a parse failure clears the playlist and shows the error view without retry.
     */
    fun parseLoadAndPlay(playlistJson: String) {
        try {
            val playlist = NativePlayerPlaylist.parseJSON(playlistJson);
            Logger.log(TAG, "received Playlist: " + playlist.toString());
            this.videoPlaylist = playlist;

            if (videoPlaylist!!.hasMoreVideos()) {
                playNext(0, false);
            }
        } catch (e: JSONException) {
			logExceptionToSentry(e);
            videoPlaylist = null;
            handleError("Error parsing playlist from endscreen", false);
        }
    }

	/**
	 * Externally started playback has no web layer to continue with, so the screen closes when the
	 * video ends.
	 */
	fun onVideoEnded(origin: String) {
		if (externallyInitiated) {
			safeFinishActivity("external");
			return;
		}

		// With autoplay and a next video, the web layer is told which video follows and playback
		// moves on without showing the end overlay.
		if (videoPlaylist!!.autoPlay() && videoPlaylist!!.hasMoreVideos()) {
			makeCallbackToWebSVP("autoplay", mapOf("videoId" to (videoPlaylist?.getNextVideo(false)?.videoId ?: ""), "origin" to "Auto"));
			playNext(0, true);
			return
		} else if (!videoPlaylist!!.hasMoreVideos() && videoPlaylist!!.getEndscreenTitles().isEmpty()) {
			makeCallbackToWebSVP("ended", Collections.singletonMap("origin", origin));
		}

        showVideoOverlay(true);
    }

    /**
     * Also undoes the scaled-down layout, so playback always comes back at full size.
     */
    private fun showVideoPlayerFragment() {
        if (!videoPlayerFragment!!.isVisible) {
            supportFragmentManager.beginTransaction().show(videoPlayerFragment!!).commit()
        }

        if (isVideoPlayerScaledDown) {
            setSizeOfVideoPlayerFragment(false)
        }
    }

    fun hideVideoPlayerFragment() {
        if (videoPlayerFragment!!.isVisible) {
            supportFragmentManager.beginTransaction().hide(videoPlayerFragment!!).commit()
        }
    }

    /**
     * Shrinks the player by setting insets rather than resizing the fragment. On a 1920x1080
     * display the video becomes 960x540 with left 96, top 270, right 864 and bottom 270, so it
     * sits centred in the left 60% of the screen. Passing false gives zero insets, which is full
     * size.
     */
    fun setSizeOfVideoPlayerFragment(isVideoPlayerScaledDown: Boolean) {
        var left = 0
        var top = 0
        var right = 0
        var bottom = 0
        if (isVideoPlayerScaledDown) {
            val display = windowManager.defaultDisplay
            val size = Point()
            val displayMetrics = DisplayMetrics()
            display.getMetrics(displayMetrics)
            size.x = displayMetrics.widthPixels
            size.y = displayMetrics.heightPixels

            val newWidth = Math.round(size.x * 0.5f)
            val newHeight = Math.round(size.y * 0.5f)
            left = (Math.round(size.x * 0.6f) - newWidth) / 2
            top = (size.y - newHeight) / 2
            right = size.x - (newWidth + left)
            bottom = top
        }

        val insets = Rect(left, top, right, bottom)
           runOnUiThread { videoPlayerFragment!!.setInsets(insets) }
           this.isVideoPlayerScaledDown = isVideoPlayerScaledDown
    }

    /**
     * Before the end (atEnd false) the overlay appears only for autoplay playlists; at the end it
     * always appears, offering the next video, the endscreen titles, or just the controls if there
     * is neither.
     */
    private fun showVideoOverlay(atEnd: Boolean) {
        if (!videoPlaylist!!.autoPlay() && !atEnd) {
            return
        }

        if (videoPlaylist!!.hasMoreVideos()) {
            val nextVideo = videoPlaylist!!.getNextVideo(false)
            playerControlsFragment!!.showNextEpisodeOverlay(supportFragmentManager, atEnd, nextVideo)
            // Preloading the next video while the overlay is up lets playNext start it sooner.
            videoPlayer?.preload(nextVideo.videoId)
        } else {
            val endscreenTitles = videoPlaylist!!.getEndscreenTitles()
            if (!endscreenTitles.isEmpty()) {
                playerControlsFragment!!.showEndscreenOverlay(supportFragmentManager, endscreenTitles)
            } else {
                playerControlsFragment?.showControls(false)
            }
        }
    }

    /**
     * The overlay is found by OVERLAY_FRAGMENT_TAG, and the controls' flags are reset only once
     * the removal has been committed, so they never report that no overlay is showing while it is
     * still on screen.
     */
    fun removeOverlays() {
        val fragment: Fragment? = supportFragmentManager.findFragmentByTag(OVERLAY_FRAGMENT_TAG)
        if (fragment != null) {
            supportFragmentManager
                    .beginTransaction()
                    .remove(fragment)
                    .runOnCommit {
                        playerControlsFragment?.isShowingOverlay = false
                        playerControlsFragment?.showOnlyTopControls = false
                    }
                    .commit()
		}
	}


    /**
     * The external link carries a URI in its "play" parameter, which in turn carries a JSON object
     * in its "json" parameter. programVersionId wins over videoId, and any exception leaves
     * videoPlaylist null so that onCreate shows the error.
     */
    fun loadPlaylistFromExternal(intentUri: Uri) {
        try {
            val jsonParam = Uri.parse(intentUri.getQueryParameter("play")).getQueryParameter("json");
            val theJson = JSONObject(jsonParam);

            var videoId: String? = null;

            if (theJson.has("programVersionId")) {
                videoId = theJson.getString("programVersionId");
            } else if (theJson.has("videoId")) {
                videoId = theJson.getString("videoId");
            }

            if (videoId != null) {
                videoPlaylist = NativePlayerPlaylist()
                videoPlaylist!!.fromVideoId(videoId)
            }
        } catch (e: Exception) {
            logExceptionToSentry(e)
            Logger.error(TAG, "Failed to parse intent url", e)
            videoPlaylist = null
        }
    }

    /**
     * Back is routed through safeFinishActivity instead of the default handling, so the close is
     * reported with its origin and the second close callback in finish() is skipped.
     */
    override fun onBackPressed() {
        safeFinishActivity("onBackPressed");
    }

	/**
	 * Reports the close with its origin, except for external starts, and marks the finish as
	 * intended before calling finish().
	 */
	fun safeFinishActivity(origin: String) {
		if (!externallyInitiated) {
			makeCallbackToWebSVP("closed", mapOf("origin" to origin))
        }
        isSafeFinish = true
        finish()
	}
}
