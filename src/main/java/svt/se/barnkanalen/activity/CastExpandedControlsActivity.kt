/*
 * Extends the Cast expanded controller screen with a subtitles toggle, a preload screen for the
 * next queued item and the episode title in the action bar. The first controller button slot
 * becomes the subtitles button. A RemoteMediaClient callback, registered in onResume and removed
 * in onPause, keeps its look in step with the remote media status. The preload fragment is shown
 * when the activity was started with the preloading extra or when the remote status reports a
 * preloaded item, and ApplicationState events can also show or hide it. All Cast access goes
 * through currentCastSession, which is null when the application reports no compatibility with
 * Cast SDK v3, so each path allows for a missing session.
 */
package svt.se.barnkanalen.activity

import android.os.Bundle
import android.view.Menu
import android.view.View
import android.widget.ImageView

import com.google.android.gms.cast.MediaTrack
import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.cast.framework.media.widget.ExpandedControllerActivity

import org.json.JSONException

import svt.se.barnkanalen.R
import svt.se.barnkanalen.application.ApplicationState
import svt.se.barnkanalen.application.ApplicationStateListener
import svt.se.barnkanalen.application.BarnplayApplication
import svt.se.barnkanalen.chromecast.CastPreloadFragment
import svt.se.barnkanalen.chromecast.CastUtil.ChromecastInternalEvent
import svt.se.barnkanalen.utils.Logger

class CastExpandedControlsActivity : ExpandedControllerActivity(), ApplicationStateListener {

    /**
     * Set in onCreate only when the controller has a button at slot 0; while it is null,
     * updateSubtitlesButton does nothing.
     */
    private var subtitlesButton: ImageView? = null
    private var subtitlesButtonVisible: Boolean = false
    /**
     * Assigned only in onCreate's button branch, together with subtitlesButton.
     */
    private lateinit var subtitlesStatusCallback: RemoteMediaClient.Callback
    /**
     * Read from the launching intent's preloading extra; onResume shows the preload screen once
     * for it and then clears the flag.
     */
    private var initialPreloading: Boolean = false

    /**
     * Records whether the subtitle track is among the receiver's active track ids; the click
     * handler uses it to choose between turning tracks off and on.
     */
    internal var subtitlesActive = false

    private val preloadFragment = CastPreloadFragment()

    private val TAG = "CastExpandedControlsActivity"

    internal val currentCastSession: CastSession?
        get() {
            val baseApplication = applicationContext as BarnplayApplication
            if (baseApplication.isNotCompatibleWithCastSDKv3) {
                return null
            }
            return CastContext.getSharedInstance(this)?.sessionManager?.currentCastSession
        }

    /**
     * Recomputes visibility and active state from the current media status and redraws the button
     * only if either one changed. For example, when a text track appears but is not active,
     * visibility goes from false to true and the button is shown with the off icon.
     */
    private fun setSubtitleState() {
        val track = subtitlesTrack
        val active = track?.run {
            currentCastSession?.remoteMediaClient
                ?.mediaStatus
                ?.activeTrackIds
                ?.contains(track.id)
        } ?: false
        // This parses as (track != null) != subtitlesButtonVisible, which is true when visibility
        // changed.
        if (track != null != subtitlesButtonVisible || active != subtitlesActive) {
            subtitlesActive = active
            subtitlesButtonVisible = track != null
            updateSubtitlesButton()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initialPreloading = intent.extras?.getBoolean("preloading")?:false
        statusTextView?.textSize = 22.0f
        // Button slot 0 of the expanded controller is taken over for subtitles; without it, no
        // click listener or status callback is set up.
        getButtonImageViewAt(0)?.let { button ->
            subtitlesButton = button
            setSubtitleState()
            subtitlesButton?.setOnClickListener {
                runOnUiThread {
                    // Turning off clears every active track id. Turning on sets the subtitle track
                    // as the only active id.
                    currentCastSession?.remoteMediaClient?.run {
                        val mediaTrack = subtitlesTrack
                        if (subtitlesActive) {
                            setActiveMediaTracks(longArrayOf())
                        } else if (mediaTrack != null) {
                            setActiveMediaTracks(longArrayOf(mediaTrack.id))
                        }
                    }
                }
            }
            subtitlesStatusCallback = object : RemoteMediaClient.Callback() {
                override fun onStatusUpdated() {
                    super.onStatusUpdated()
                    setSubtitleState()
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        this.menuInflater.inflate(R.menu.expanded_controller, menu)
        CastButtonFactory.setUpMediaRouteButton(this, menu, R.id.media_route_menu_item)
        return true
    }

    override fun onResume() {
        super.onResume()
        // When the activity was not launched for preloading, the receiver's preloadedItemId
        // decides. A missing status or an id of 0 or below hides the preload screen, and a
        // positive id shows it.
        if (!initialPreloading) {
            val preload = currentCastSession?.remoteMediaClient?.mediaStatus?.preloadedItemId ?: 0
            if (preload <= 0) {
                hidePreloadView()
            } else {
                showPreloadView()
                initialPreloading = false
            }
        } else {
            showPreloadView()
            initialPreloading = false
        }

        // The listener and callback are added here and removed in onPause, so state events and
        // status updates are handled only while the screen is resumed.
        ApplicationState.getInstance().addListener(this)
        currentCastSession?.remoteMediaClient?.registerCallback(subtitlesStatusCallback)
        setActionBarEpisodeTitleText()
    }

    override fun onPause() {
        super.onPause()
        ApplicationState.getInstance().removeListener(this)
        currentCastSession?.also {
            it.remoteMediaClient?.unregisterCallback(subtitlesStatusCallback)
        }
    }
    override fun onStop() {
        super.onStop()
        Logger.log("CastExpandedControlsActivity", "onStop")
    }

    /**
     * Asks the application's cast controller to load the next queue item and removes the preload
     * screen straight away instead of waiting for a hide event.
     */
    fun onPlayNextClick() {
        val baseApplication = applicationContext as BarnplayApplication?
        baseApplication?.getCastController()?.loadNextQueueItem()
        hidePreloadView()
    }

    /**
     * Returns the first text track of the current media. It is null when there is no session,
     * status, media info or text track.
     */
    internal val subtitlesTrack: MediaTrack?
        get() = currentCastSession?.remoteMediaClient?.mediaStatus?.mediaInfo?.mediaTracks?.firstOrNull { track -> track.type == MediaTrack.TYPE_TEXT }

    /**
     * Builds the preload fragment with the preloaded item's episodeTitle from its custom data,
     * using an empty string when the title is absent or unreadable. Any fragment already under the
     * same tag is removed first, so only one is attached. The method returns false in every case.
     */
    private fun showPreloadView(): Boolean {
        var episodeTitle: String? = null
        try {
            val customData = currentCastSession?.remoteMediaClient?.preloadedItem?.media?.customData
            episodeTitle = customData?.getString("episodeTitle")
        } catch (e: JSONException) {
            Logger.error(TAG, "Could not parse episode title", e)
        }
        preloadFragment.init(episodeTitle ?: "")

        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        fragmentManager.findFragmentByTag(CastPreloadFragment.fragmentTag)?.also {
            fragmentTransaction.remove(it)
        }

        // Putting the transaction on the back stack lets Back reverse this add.
        fragmentTransaction.addToBackStack(null)
        fragmentTransaction.add(R.id.expanded_controller_layout, preloadFragment, CastPreloadFragment.fragmentTag)
        fragmentTransaction.commit()
        return false
    }

    /**
     * Removes the fragment found by tag without popping the back stack, and logs when none is
     * showing.
     */
    fun hidePreloadView() {
        val fragmentManager = supportFragmentManager
        fragmentManager.findFragmentByTag(CastPreloadFragment.fragmentTag)?.also {
            Logger.log(TAG, "HIDING PRELOADING SCREEN FRAGMENT")
            fragmentManager.beginTransaction().remove(it).commit()
        } ?: Logger.info(TAG, "hidePreloadView: No preloadFragment found to dismiss")
    }

    private fun setActionBarEpisodeTitleText() {
        // Returns early when there is no session, no media session or no metadata; the action bar
        // subtitle then keeps its previous text.
        val remoteMediaClient = currentCastSession?.remoteMediaClient ?: return
        if (!remoteMediaClient.hasMediaSession()) {
            return
        }
        val metadata = remoteMediaClient.mediaInfo?.metadata ?: return
        supportActionBar?.apply {
            subtitle = metadata.getString(com.google.android.gms.cast.MediaMetadata.KEY_SUBTITLE)
        }
    }

    /**
     * GONE hides the button without keeping its space; a visible button gets the on or off
     * background to match subtitlesActive.
     */
    private fun updateSubtitlesButton() {
        val btn = subtitlesButton ?: return
        if (!subtitlesButtonVisible) {
            btn.visibility = View.GONE
            return
        }
        if (subtitlesActive) {
            btn.setBackgroundResource(R.drawable.ic_barnplay_subtitles_on)
            btn.visibility = View.VISIBLE
        } else {
            btn.setBackgroundResource(R.drawable.ic_barnplay_subtitles_off)
            btn.visibility = View.VISIBLE
        }
    }

    /**
     * Handling is posted to the UI thread because it changes the action bar and runs fragment
     * transactions.
     */
    override fun handle(event: ApplicationState.Event) {
        runOnUiThread { handleApplicationStateChange(event) }
    }

    fun handleApplicationStateChange(event: ApplicationState.Event) {
        // Only VIDEO_CHROMECAST events are handled. They refresh the title and, when the payload
        // parses as a ChromecastInternalEvent, show or hide the preload screen; other states and
        // unparsed payloads are ignored.
        when (event.currentState) {
            ApplicationState.Type.VIDEO_CHROMECAST -> {
                setActionBarEpisodeTitleText()
                ChromecastInternalEvent.fromString(event.payload)?.also {
                    when (it) {
                        ChromecastInternalEvent.SHOW_PRELOAD_SCREEN -> {
                            showPreloadView()
                        }
                        ChromecastInternalEvent.HIDE_PRELOAD_SCREEN -> {
                            hidePreloadView()
                        }
                        else -> { /* NO OP */ }
                    }
                }
            }
            else -> {
                return
            }
        }
    }
}
