/*
 * Drives a whole cast session through the app against a local video API server and a receiver
 * route named "Vardagsrummet". The test chooses the receiver, loads a playlist and single videos
 * from the page, and checks both what the receiver plays and what the page is told. Page calls are
 * captured by a WebView whose loadUrl records each URL, and pageCalls splits those javascript:
 * URLs back into their quoted arguments. Cast callbacks arrive asynchronously, so waitFor polls
 * while idling the main looper. Each test starts its own server, and tearDown stops it and resets
 * the app singletons.
 */
package svt.se.barnkanalen.chromecast

import android.view.View
import android.webkit.WebView
import android.widget.ListView
import androidx.core.view.MenuItemCompat
import androidx.mediarouter.app.MediaRouteActionProvider
import androidx.mediarouter.media.MediaRouter
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import svt.se.barnkanalen.R
import svt.se.barnkanalen.activity.CastExpandedControlsActivity
import svt.se.barnkanalen.app
import svt.se.barnkanalen.barnplayBridge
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

/** Casting through the app, with the stand-in receiver and the stand-in video API. */
@RunWith(RobolectricTestRunner::class)
class ChromecastJobTest {

    /**
     * Started fresh for each test; its baseUrl is the base of the poster URLs.
     */
    private lateinit var server: VideoApiServer
    /**
     * Every javascript: URL the app loads into the page, in order.
     */
    private val toPage = mutableListOf<String>()

    @Before
    fun setUp() {
        server = startVideoApi()
    }

    @After
    fun tearDown() {
        resetAppSingletons()
        server.stopVideoApi()
    }

    private val poster get() = server.baseUrl + "/images/poster_"
    /**
     * This is read anew on each access, so it becomes null once the session ends. `client` throws
     * if it is read with no session.
     */
    private val session: CastSession? get() = CastContext.getSharedInstance(app).sessionManager.currentCastSession
    private val client get() = session!!.remoteMediaClient

    /**
     * Polls at most 5000 times. Each round idles the main looper 10 ms and sleeps 1 ms of real
     * time. If the condition never holds, the test fails and names what it was waiting for.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        repeat(5000) {
            if (condition()) return
            idleMain(10)
            Thread.sleep(1)
        }
        fail("Timed out waiting for $what")
    }

    /** The page's calls of one method, each as its arguments. */
    private fun pageCalls(method: String): List<List<String>> = toPage
        .filter { it.startsWith("javascript:window.integration.$method(") }
        .map { call -> Regex("'((?:[^'\\\\]|\\\\.)*)'").findAll(call).map { it.groupValues[1].replace("\\'", "'") }.toList() }

    @Test
    fun castingAPlaylistAndAVideoThroughTheApp() {
        val main = launchMain().get()
        fromPage { main.page.barnplayBridge().applicationStarted() }
        // From here on, every call to the page lands in toPage, so earlier calls are not counted.
        JavascriptController.getInstance().setWebView(object : WebView(main) {
            override fun loadUrl(url: String) {
                toPage += url
            }
        })

        // The user picks the receiver from the cast button's chooser.
        val castItem = main.mainMenu!!.findItem(R.id.media_route_menu_item)
        val castButton = (MenuItemCompat.getActionProvider(castItem) as MediaRouteActionProvider).mediaRouteButton!!
        assertTrue(castButton.performClick())
        idleMain(1000)
        val chooser = ShadowDialog.getLatestDialog().findViewById<ListView>(androidx.mediarouter.R.id.mr_chooser_list)
        // The chooser row is found by route name rather than by position in the list.
        val receiver = (0 until chooser.adapter.count).first { (chooser.adapter.getItem(it) as MediaRouter.RouteInfo).name == "Vardagsrummet" }
        chooser.performItemClick(chooser.adapter.getView(receiver, null, chooser), receiver, receiver.toLong())
        waitFor("the session") { session?.isConnected == true }
        // So far exactly two status calls: Connecting, then Connected. The second call's JSON
        // names the device and the session event.
        assertEquals(listOf("Connecting", "Connected"), pageCalls("setChromecastStatus").map { it[0] })
        val connected = JSONObject(pageCalls("setChromecastStatus")[1][1])
        assertEquals("Vardagsrummet", connected.getString("deviceName"))
        assertEquals("onSessionStarted", connected.getString("eventMethod"))

        // The page's playlist is loaded on the receiver and the expanded controls open.
        val playlist = """{"items":[{"videoId":"dashvtt","poster":"$poster/dashvtt.png","customData":{"episodeTitle":"Slutstation"}},
            {"videoId":"hlsonly","poster":"$poster/hlsonly.png","preloadTime":10,"customData":{"episodeTitle":"Draken"}}],"customData":{"senderUserId":"u1"}}"""
        // The playlist arrives through the page's bridge. The expanded controls are started as an
        // activity, which the test reads from the app's started-activity queue.
        fromPage { main.page.svpBridge().loadChromecastPlaylist(playlist) }
        waitFor("the expanded controls") { shadowOf(app).peekNextStartedActivity() != null }
        val started = shadowOf(app).nextStartedActivity
        assertEquals(CastExpandedControlsActivity::class.java.name, started.component!!.className)
        assertEquals(2 /* playing */, client.playerState)
        assertEquals("dashvtt", client.currentItem!!.media.contentId)
        assertEquals("playing", pageCalls("setChromecastPlayerState").last()[0])
        val playing = JSONObject(pageCalls("setChromecastPlayerState").last()[1])
        assertEquals("dashvtt", playing.getString("videoId"))
        assertEquals("Slutstation", playing.getString("episodeTitle"))
        assertEquals("u1", playing.getString("senderUserId"))
        val miniController = main.supportFragmentManager.findFragmentById(R.id.castMiniControllerFragment)!!
        // The mini controller turns visible only after this happens, so the test waits for it.
        // Clicking it must open the expanded controls again.
        waitFor("the mini controller") { miniController.requireView().visibility == View.VISIBLE }
        miniController.requireView().performClick()
        assertEquals(CastExpandedControlsActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        // Progress reaches the page every 5 s.
        idleMain(5000)
        val (seconds, metadata) = pageCalls("onChromecastTimeUpdate").last()
        assertTrue(seconds.toInt() in 1..5)
        assertEquals(seconds.toInt(), JSONObject(metadata).getInt("currentPosition"))

        // The subtitles button toggles the receiver's text track.
        val expandedController = Robolectric.buildActivity(CastExpandedControlsActivity::class.java, started).setup()
        // Pausing and resuming runs the resume path again with a live session, and the activity
        // must not finish.
        val expanded = expandedController.pause().resume().get()
        assertFalse(expanded.isFinishing)
        assertEquals("Avsnitt 2: Slutstation", expanded.supportActionBar!!.subtitle)
        // Button slot 0 is the subtitles toggle. A click adds the subtitles track to the
        // receiver's active track ids.
        val subtitles = expanded.getButtonImageViewAt(0)
        assertEquals(View.VISIBLE, subtitles.visibility)
        assertFalse(expanded.subtitlesActive)
        subtitles.performClick()
        idleMain()
        assertTrue(expanded.subtitlesActive)
        assertTrue(client.mediaStatus!!.activeTrackIds.contains(expanded.subtitlesTrack!!.id))

        // 10 s before the end the receiver preloads the next video and the preload screen shows.
        waitFor("preloading") { client.mediaStatus!!.preloadedItemId != 0 }
        assertEquals(20, client.mediaStatus!!.streamPosition / 1000)
        assertEquals("hlsonly", JSONObject(pageCalls("setChromecastPlayerState").last()[1]).getString("preloadVideoId"))
        idleMain()
        val preload = expanded.supportFragmentManager.findFragmentByTag(CastPreloadFragment.fragmentTag)!!
        // Playing the next video from the preload screen must remove the fragment and leave
        // subtitles off for the new video.
        preload.requireView().findViewById<View>(R.id.preload_play_next_button).performClick()
        waitFor("the next video") { client.currentItem!!.media.contentId == "hlsonly" && client.playerState == 2 }
        idleMain()
        assertFalse(preload.isAdded)
        assertFalse(expanded.subtitlesActive)

        // The page moves the queue on; it repeats all by default.
        fromPage { main.page.svpBridge().queueNextChromecastItem("{}") }
        waitFor("the first video again") { client.currentItem!!.media.contentId == "dashvtt" && client.playerState == 2 }

        // One video from the page.
        fromPage { main.page.svpBridge().loadChromecastVideo("""{"videoId":"dashsubs","poster":"$poster/dashsubs.png","startPosition":12}""") }
        waitFor("the one video") { client.currentItem!!.media.contentId == "dashsubs" && client.playerState == 2 }
        assertEquals(12, client.mediaStatus!!.streamPosition / 1000)

        // A malformed playlist ends the session, and the expanded controls close.
        fromPage { main.page.svpBridge().loadChromecastPlaylist("""{"items":[]}""") }
        assertNull(session)
        assertEquals(listOf("Disconnecting", "Disconnected"), pageCalls("setChromecastStatus").takeLast(2).map { it[0] })
        assertTrue(expanded.isFinishing)
        assertEquals(View.GONE, miniController.requireView().visibility)
    }

    @Test
    fun aVideoTheReceiverCannotFindEndsTheSession() {
        val main = launchMain().get()
        fromPage { main.page.barnplayBridge().applicationStarted() }
        // Here the route is selected directly instead of through the chooser dialog.
        MediaRouter.getInstance(app).routes.first { it.name == "Vardagsrummet" }.select()
        waitFor("the session") { session?.isConnected == true }

        // The receiver cannot load "nosuchvideo", so the session ends and no expanded controls are
        // started.
        fromPage { main.page.svpBridge().loadChromecastVideo("""{"videoId":"nosuchvideo","poster":"$poster/dashsubs.png"}""") }
        waitFor("the session to end") { session == null }
        assertNull(shadowOf(app).peekNextStartedActivity())
    }
}
