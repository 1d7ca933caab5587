/*
 * Tests native playback end to end. Calls made through the page's bridge open VideoPlayerActivity
 * with a playlist, the player streams from a local video API server, and every callback the page
 * would receive is captured as a javascript: URL. heard() parses those URLs into "event data"
 * strings, so each assertion compares the exact event and JSON the page gets. Helpers reach the
 * player and the subtitle cues by reflection on private fields. After each test the player is
 * released, the app singletons are reset and the server is stopped.
 */
package svt.se.barnkanalen.video

import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import com.google.android.exoplayer2.text.Cue
import com.google.android.exoplayer2.ui.SubtitleView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import se.norsazo.player.VideoPlayer
import se.norsazo.player.VideoPlayerBase
import se.norsazo.player.VideoPlayerState
import svt.se.barnkanalen.R
import svt.se.barnkanalen.activity.MainActivity
import svt.se.barnkanalen.activity.VideoPlayerActivity
import svt.se.barnkanalen.app
import svt.se.barnkanalen.application.ApplicationState
import svt.se.barnkanalen.barnplayBridge
import svt.se.barnkanalen.connectivity
import svt.se.barnkanalen.fromPage
import svt.se.barnkanalen.idleMain
import svt.se.barnkanalen.javascript.JavascriptController
import svt.se.barnkanalen.launchMain
import svt.se.barnkanalen.page
import svt.se.barnkanalen.resetAppSingletons
import svt.se.barnkanalen.startVideoApi
import svt.se.barnkanalen.stopVideoApi
import svt.se.barnkanalen.svpBridge
import videoapi.VideoApiServer
import java.util.concurrent.CopyOnWriteArrayList

/** Native playback: the page's calls through SVPAndroidBridge, VideoPlayerActivity, and what the page hears back. */
@RunWith(RobolectricTestRunner::class)
class NativePlaybackJobsTest {

    private lateinit var server: VideoApiServer
    /**
     * Copy-on-write, so appends during playback never disturb a test that is iterating over the
     * list.
     */
    private val toPage = CopyOnWriteArrayList<String>()
    private lateinit var mainController: ActivityController<MainActivity>
    private val main get() = mainController.get()
    /**
     * Read anew each time, so it always gives the application state type at that moment.
     */
    private val state get() = ApplicationState.instance.currentState

    @Before
    fun setUp() {
        server = startVideoApi()
    }

    @After
    fun tearDown() {
        // The player is released only when a test opened one. The external-link test builds its
        // own controller but still sets this field.
        if (::playerController.isInitialized) playerController.get().player.release()
        resetAppSingletons()
        server.stopVideoApi()
    }

    /** Advances the clock in 10 ms steps; the position timer ticks every 300 ms of real time, so sleep more to see each second. */
    private fun waitFor(what: String, sleepMillis: Long = 1, condition: () -> Boolean) {
        repeat(8000) {
            if (condition()) return
            idleMain(10)
            Thread.sleep(sleepMillis)
        }
        fail("Timed out waiting for $what; the page heard $toPage")
    }

    /**
     * Swaps the controller's WebView for one that records each URL, so every later call to the
     * page ends up in toPage.
     */
    private fun recordPage() = JavascriptController.getInstance().setWebView(object : WebView(app) {
        override fun loadUrl(url: String) {
            toPage += url
        }
    })

    /** The page's videoCallback / videoTrackingCallback calls, each as "event data". */
    private fun heard(callback: String = "videoCallback") = toPage.mapNotNull {
        // Must match the whole URL. The event is word characters, and the data is everything
        // inside the second pair of quotes. For example, videoCallback('ended',
        // '{"origin":"ended"}'); gives ended {"origin":"ended"}. URLs for other callbacks drop out
        // through mapNotNull.
        Regex("javascript:window\\.integration\\.$callback\\('(\\w+)', '(.*)'\\);").matchEntire(it)?.let { m -> "${m.groupValues[1]} ${m.groupValues[2]}" }
    }

    /**
     * The trailing space stops "play" from also matching "playing" events.
     */
    private fun heardEvent(event: String) = heard().filter { it.startsWith("$event ") }

    private lateinit var playerController: ActivityController<VideoPlayerActivity>

    /**
     * The order matters. Main starts, the page reports it started, recording begins, then the
     * playlist is loaded. The bridge must start VideoPlayerActivity for a result, and that intent
     * builds the player while main is paused and stopped, as it is behind the player.
     */
    private fun openFromPage(playlist: String): VideoPlayerActivity {
        mainController = launchMain()
        fromPage { main.page.barnplayBridge().applicationStarted() }
        recordPage()
        fromPage { main.page.svpBridge().loadNativePlayerPlaylist(playlist) }
        val intent = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(VideoPlayerActivity::class.java.name, intent.component!!.className)
        mainController.pause().stop()
        playerController = Robolectric.buildActivity(VideoPlayerActivity::class.java, intent).setup()
        return playerController.get()
    }

    private val VideoPlayerActivity.player
        get() = VideoPlayerActivity::class.java.getDeclaredField("videoPlayer").apply { isAccessible = true }.get(this) as VideoPlayer

    /**
     * The overlay counts only while it is attached, so a removed overlay fragment reads as null.
     */
    private fun VideoPlayerActivity.overlay() = supportFragmentManager.findFragmentByTag(VideoPlayerActivity.OVERLAY_FRAGMENT_TAG)?.takeIf { it.isAdded }

    /**
     * Fails unless a click listener handled the click.
     */
    private fun VideoPlayerActivity.click(id: Int) = assertTrue(findViewById<View>(id).performClick())

    private fun VideoPlayerActivity.visibility(id: Int) = findViewById<View>(id).visibility

    private fun VideoPlayerActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun VideoPlayerActivity.subtitles(): String {
        // Reads SubtitleView's private cues list and joins the cue texts with ", ", giving "" when
        // no subtitle is shown.
        val cues = SubtitleView::class.java.getDeclaredField("cues").apply { isAccessible = true }.get(findViewById(R.id.svp_player_subtitles))
        return (cues as List<*>).joinToString { (it as Cue).text.toString() }
    }

    /**
     * Exact match, so the playing event's data must be only the videoId JSON.
     */
    private fun waitForPlaying(videoId: String) = waitFor("playing $videoId") { heard().contains("playing {\"videoId\":\"$videoId\"}") }

    @Test
    fun playsAPlaylistFromThePageAndReportsBack() {
        val player = openFromPage("""{"items":[{"videoId":"dashvtt"}],"repeatMode":"off"}""")
        waitForPlaying("dashvtt")
        // Exactly one tracking call has been made so far: the video start, followed by its
        // playbackId.
        assertTrue(heard("videoTrackingCallback").single().startsWith("trackVideoStart {\"id\":\"s1002\",\"playbackId\":\""))

        // Sleeping 3 ms per round lets enough real time pass for the 300 ms position timer to tick
        // during the wait.
        waitFor("ended", 3) { heardEvent("ended").isNotEmpty() }
        assertEquals(listOf("ended {\"origin\":\"ended\"}"), heardEvent("ended"))
        val positions = heardEvent("timeupdate").map { it.substringAfter("\"position\":\"").substringBefore("\"").toInt() }
        // There are two time updates. The first comes between 10 and 13 s, the next at least 10 s
        // later, so updates follow every 10 s of position.
        assertEquals(2, positions.size)
        assertTrue(positions.toString(), positions[0] in 10..13 && positions[1] - positions[0] >= 10)
        val tracking = heard("videoTrackingCallback").map { it.substringBefore(" ") }
        // distinct() collapses repeated heartbeats but keeps the order: start, heartbeat,
        // completion.
        assertEquals(listOf("trackVideoStart", "trackHeartBeat", "trackVideoCompletion"), tracking.distinct())

        player.onBackPressed()
        assertTrue(player.isFinishing)
        idleMain()
        // A back press closes with origin onBackPressed and returns the app state to MAIN.
        assertEquals("closed {\"origin\":\"onBackPressed\"}", heard().last())
        assertEquals(ApplicationState.Type.MAIN, state)
    }

    @Test
    fun playerControls() {
        // startPosition 20 gives the continue-watching marker, and skipEpisodeEnabled "true" shows
        // the skip-to-next button.
        val player = openFromPage("""{"items":[{"videoId":"dashsubs","startPosition":20},{"videoId":"hlsonly"}],
            "repeatMode":"off","customData":{"skipEpisodeEnabled":"true"}}""")
        waitForPlaying("dashsubs")
        assertEquals("Skogsdjuren", player.text(R.id.barnplay_player_controls_header_first_line))
        // The continue-watching marker appears once the seek bar is laid out and the position runs.
        waitFor("continue watching") { player.visibility(R.id.barnplay_player_continue_watching) == View.VISIBLE }

        waitFor("playing state") { player.player.state == VideoPlayerState.PLAYING }
        player.click(R.id.barnplay_player_controls_play_pause_button)
        waitFor("paused") { player.player.state == VideoPlayerState.PAUSED }
        player.click(R.id.barnplay_player_controls_play_pause_button)
        waitFor("resumed") { player.player.state == VideoPlayerState.PLAYING }

        assertEquals(View.VISIBLE, player.visibility(R.id.barnplay_player_controls_subtitle))
        player.click(R.id.barnplay_player_controls_subtitle)
        // The first toggle sets the subtitle language to "sv". The second toggle, further down,
        // clears it to "".
        assertEquals("sv", (player.player as VideoPlayerBase).playbackParameters.subtitleLanguageCode)

        player.click(R.id.barnplay_player_continue_watching)
        // The marker reports its start position to the page as a millisecond string, and the
        // player then seeks there.
        assertEquals("continueWatching {\"startPosition\":\"20000\"}", heard().last())
        waitFor("at the marker") { player.player.positionInMillis >= 20000 }
        waitFor("the subtitle at 20 s") { player.subtitles().contains("Titta, en ekorre!") }
        player.click(R.id.barnplay_player_controls_subtitle)
        assertEquals("", (player.player as VideoPlayerBase).playbackParameters.subtitleLanguageCode)

        // Scrubbing shows the thumbnail preview and the remaining time, then seeks to the thumbnail's position.
        val seekBar = player.findViewById<SeekBar>(R.id.barnplay_player_controls_timeline)
        val scrub = shadowOf(seekBar).onSeekBarChangeListener
        scrub.onStartTrackingTouch(seekBar)
        assertEquals(View.VISIBLE, player.findViewById<View>(R.id.svp_player_thumbnail_surface_view).visibility)
        scrub.onProgressChanged(seekBar, 9000, true)
        // Progress 9000 ms shows "-00:32" left, so the video runs about 41 s.
        assertEquals("-00:32", player.text(R.id.barnplay_player_controls_right_time))
        scrub.onStopTrackingTouch(seekBar)
        // The seek lands near the thumbnail's position, anywhere from 8 to 12 s, not exactly at 9
        // s.
        waitFor("seeked back") { player.player.state == VideoPlayerState.PLAYING && player.player.positionInMillis in 8000..12000 }
        // A touch that does not move the thumb keeps the position.
        waitFor("the thumb at the new position") { seekBar.progress >= 8000 }
        // Starting and stopping a touch without any progress change must not move playback back to
        // an older position.
        scrub.onStartTrackingTouch(seekBar)
        scrub.onStopTrackingTouch(seekBar)
        waitFor("playing on") { player.player.state == VideoPlayerState.PLAYING }
        assertTrue(player.player.positionInMillis >= 8000)

        // Tap hides the controls, a second tap shows them.
        val controls = player.findViewById<View>(R.id.player_controls_fragment)
        player.click(R.id.activity_video_player_layout)
        // After 1500 ms the controls are INVISIBLE, not GONE.
        idleMain(1500)
        assertEquals(View.INVISIBLE, controls.visibility)
        player.click(R.id.activity_video_player_layout)
        idleMain(500)
        assertEquals(View.VISIBLE, controls.visibility)

        assertEquals(View.VISIBLE, player.visibility(R.id.barnplay_player_controls_skip_to_next))
        player.click(R.id.barnplay_player_controls_skip_to_next)
        // The skip reports autoplay with origin skip-click and names the next video before it
        // plays.
        assertEquals("autoplay {\"origin\":\"skip-click\",\"videoId\":\"hlsonly\"}", heard().last())
        waitForPlaying("hlsonly")
        // The bar follows the new video on the next UI refresh.
        waitFor("no subtitle button") { player.visibility(R.id.barnplay_player_controls_subtitle) == View.INVISIBLE }

        player.click(R.id.barnplay_player_controls_back_button)
        idleMain()
        assertTrue(player.isFinishing)
        // A click on the back button closes with origin backButtonClick, unlike the system back
        // press.
        assertEquals("closed {\"origin\":\"backButtonClick\"}", heard().last())
    }

    @Test
    fun unknownVideoEndsInTheErrorView() {
        val player = openFromPage("""{"items":[{"videoId":"nosuchvideo"}]}""")
        waitFor("error") { heardEvent("error").isNotEmpty() }
        idleMain(500)
        // Another 500 ms of idling still yields a single error event, and the error view shows the
        // generic player error message.
        assertEquals(1, heardEvent("error").size)
        assertTrue(player.isInErrorState)
        assertEquals(View.VISIBLE, player.visibility(R.id.barnplay_player_controls_error_view))
        assertEquals(app.getString(R.string.player_error_message), player.text(R.id.barnplay_player_controls_error_view))
    }

    @Test
    fun playbackIsRetriedWhenTheNetworkReturns() {
        val player = openFromPage("""{"items":[{"videoId":"dashvtt"},{"videoId":"hlsonly"}],"customData":{"skipEpisodeEnabled":"true"}}""")
        waitForPlaying("dashvtt")
        // After a trip to the background and back, errors still show.
        playerController.pause().stop().saveInstanceState(Bundle()).restart().resume()
        val online = app.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        // Clearing the active network and broadcasting CONNECTIVITY_ACTION moves the app state to
        // NETWORK_DISCONNECT.
        connectivity.setActiveNetworkInfo(null)
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        idleMain()
        assertEquals(ApplicationState.Type.NETWORK_DISCONNECT, state)
        // The port is kept so the server can come back at the same baseUrl the playlist already
        // uses.
        val port = server.baseUrl.substringAfterLast(':').toInt()
        server.stop()

        player.click(R.id.barnplay_player_controls_skip_to_next)
        waitFor("error") { heardEvent("error").isNotEmpty() }
        idleMain(500)
        // With no network, the error view shows the not-connected message instead of the generic
        // one.
        assertEquals(app.getString(R.string.player_not_connected_message), player.text(R.id.barnplay_player_controls_error_view))

        // Once the server and network return, the player retries on its own, plays hlsonly and
        // leaves the error state.
        server = VideoApiServer.start(port)
        connectivity.setActiveNetworkInfo(online)
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        waitForPlaying("hlsonly")
        idleMain()
        assertFalse(player.isInErrorState)
        assertEquals(View.GONE, player.visibility(R.id.barnplay_player_controls_error_view))
    }

    @Test
    fun nextEpisodeOverlayAutoplayAndEndScreen() {
        val poster = server.baseUrl + "/images/poster_hlsonly.png"
        // preloadTime 10 on the first item brings up the next-episode overlay near its end.
        // endscreenTitles make the last video end in an end screen instead.
        val player = openFromPage("""{"items":[{"videoId":"dashvtt","preloadTime":10},{"videoId":"hlsonly","poster":"$poster"}],"repeatMode":"off",
            "endscreenTitles":[{"titleId":"t1","thumbnail":"$poster"},{"titleId":"t2","thumbnail":"$poster"}]}""")
        waitFor("next episode overlay") { player.overlay() is VideoPlayerOverlayNextFragment }
        val next = player.overlay()!!.requireView()
        waitFor("countdown") { next.findViewById<TextView>(R.id.barnplay_player_overlay_next_countdown_text).text.isNotEmpty() }
        assertTrue(next.findViewById<TextView>(R.id.barnplay_player_overlay_next_countdown_text).text.matches(Regex("Nästa avsnitt om \\d+ sekunder")))
        waitFor("poster") { next.findViewById<ImageView>(R.id.barnplay_player_overlay_next_image).drawable != null }

        waitForPlaying("hlsonly")
        // An automatic advance reports origin "Auto", exactly once.
        assertEquals("autoplay {\"videoId\":\"hlsonly\",\"origin\":\"Auto\"}", heardEvent("autoplay").single())

        waitFor("end screen") { player.overlay() is VideoPlayerOverlayEndscreenFragment }
        idleMain()
        // With an end screen, the page hears no ended event.
        assertTrue(heardEvent("ended").isEmpty())
        val titles = player.overlay()!!.requireView().findViewById<ViewGroup>(R.id.video_player_overlay_endscreen_titles_container)
        assertEquals(2, titles.childCount)
        assertTrue(titles.getChildAt(1).performClick())
        // listPosition is zero-based, so the second title reports "1".
        assertEquals("playEndscreenTitle {\"titleId\":\"t2\",\"origin\":\"endscreen\",\"listPosition\":\"1\"}", heard().last())

        // The page answers with a new playlist, autoplay off: at the end, a tap on the overlay plays the next video.
        fromPage { main.page.svpBridge().loadNativePlayerPlaylist("""{"items":[{"videoId":"dashvtt"},{"videoId":"hlsonly"}],"repeatMode":"off","customData":{"autoplay":"false"}}""") }
        // More than two playing events, because dashvtt already played before this playlist.
        waitFor("playing the new playlist") { heardEvent("playing").count { it.contains("dashvtt") } > 2 }
        assertEquals(null, player.overlay())
        // Seeking to 28 s brings the first video to its end.
        player.player.seek(28000)
        waitFor("overlay at the end") { player.overlay() is VideoPlayerOverlayNextFragment }
        // Still one autoplay event, so with autoplay off nothing advanced automatically.
        assertEquals(1, heardEvent("autoplay").size)
        assertTrue(player.overlay()!!.requireView().performClick())
        assertEquals("autoplay {\"origin\":\"next-click\",\"videoId\":\"hlsonly\"}", heardEvent("autoplay").last())
        waitFor("playing hlsonly again") { heardEvent("playing").count { it.contains("hlsonly") } > 2 }
    }

    @Test
    fun thePageClosesThePlayer() {
        val player = openFromPage("""{"items":[{"videoId":"dashvtt"}]}""")
        waitForPlaying("dashvtt")
        fromPage { main.page.svpBridge().closeNativePlayer() }
        assertTrue(player.isFinishing)
        // When the page closes the player, the origin is web-init-close, and the state returns to
        // MAIN.
        assertEquals("closed {\"origin\":\"web-init-close\"}", heard().last())
        assertEquals(ApplicationState.Type.MAIN, state)
    }

    @Test
    fun anExternalLinkPlaysOneVideoSilentlyAndCloses() {
        // No MainActivity runs here, so the controller is marked started directly.
        JavascriptController.getInstance().setApplicationStarted(true)
        recordPage()
        // The link's play parameter nests a video URL, whose json parameter carries the
        // programVersionId.
        val inner = Uri.parse("https://www.norsazo.se/barnkanalen/video/x").buildUpon().appendQueryParameter("json", """{"programVersionId":"hlsonly"}""").build()
        val link = Uri.parse("https://www.norsazo.se/barnkanalen/video").buildUpon().appendQueryParameter("play", inner.toString()).build()
        // Opening from an ACTION_VIEW intent plays that one video, finishes the activity at its
        // end, and sends nothing to the page.
        playerController = Robolectric.buildActivity(VideoPlayerActivity::class.java, Intent(Intent.ACTION_VIEW, link)).setup()
        val player = playerController.get()
        waitFor("playing") { player.player.state == VideoPlayerState.PLAYING }
        assertEquals("hlsonly", player.videoPlaylist!!.getCurrentVideo()!!.videoId)
        waitFor("finished at the end") { player.isFinishing }
        assertTrue(toPage.toString(), toPage.isEmpty())
    }
}
