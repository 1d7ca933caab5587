/*
 * Robolectric tests for native video playback. They cover how NativePlayerPlaylist parses playlist
 * JSON and steps through its items, and how VideoPlayerActivity reports timeupdate and error
 * callbacks to the web page. They also cover error retries, both online and after the network
 * returns, and reading a playlist from an external link. The player tests create the activity with
 * createdPlayer, which first gives the JavascriptController singleton a WebView whose loadUrl
 * records each URL in toPage instead of loading it; heard then filters those URLs by event name.
 * Events go in through hear, which idles the main looper after handle so that posted work has run
 * before the asserts. tearDown resets the app singletons after every test, because createdPlayer
 * sets state on JavascriptController.
 */
package svt.se.barnkanalen.video

import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import org.json.JSONException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import se.norsazo.player.PlaybackParameters
import se.norsazo.player.VideoPlayerBase
import se.norsazo.player.event.VideoPlayerErrorEvent
import se.norsazo.player.event.VideoPlayerEvent
import se.norsazo.player.event.VideoPlayerPositionUpdatedEvent
import se.norsazo.player.exoplayer.VideoSession
import se.norsazo.player.model.Video
import svt.se.barnkanalen.R
import svt.se.barnkanalen.activity.VideoPlayerActivity
import svt.se.barnkanalen.app
import svt.se.barnkanalen.application.ApplicationState
import svt.se.barnkanalen.connectivity
import svt.se.barnkanalen.idleMain
import svt.se.barnkanalen.javascript.JavascriptController
import svt.se.barnkanalen.models.NativeVideoPlayer.NativePlayerPlaylist
import svt.se.barnkanalen.resetAppSingletons

/** The rules native playback rests on: playlist parsing, the timeupdate threshold, error retries, external links. */
@RunWith(RobolectricTestRunner::class)
class NativePlaybackRulesTest {

    /**
     * Every URL the activity asked the fake WebView to load, in call order; heard searches it.
     */
    private val toPage = mutableListOf<String>()
    /**
     * One session reused for every event these tests hand to the player.
     */
    private val session = VideoSession(Video("x"), "1")

    @After
    fun tearDown() = resetAppSingletons()

    private fun parse(json: String) = NativePlayerPlaylist.parseJSON(json)

    /**
     * For example, items("a", "b") gives "items":[{"videoId":"a"},{"videoId":"b"}] with no outer
     * braces, so callers wrap it in braces and may add more keys after it.
     */
    private fun items(vararg ids: String) = ids.joinToString(",", "\"items\":[", "]") { "{\"videoId\":\"$it\"}" }

    /** A player opened with the playlist but not yet resumed, so it plays nothing by itself. */
    private fun createdPlayer(playlist: String = "{${items("a")}}"): VideoPlayerActivity {
        // Both are set before the activity is created, so callbacks it sends from then on land in
        // toPage.
        JavascriptController.getInstance().setApplicationStarted(true)
        JavascriptController.getInstance().setWebView(object : WebView(app) {
            // The override records the URL instead of loading it, so no page is needed.
            override fun loadUrl(url: String) {
                toPage += url
            }
        })
        val intent = Intent(app, VideoPlayerActivity::class.java).putExtra("playlist", playlist)
        return Robolectric.buildActivity(VideoPlayerActivity::class.java, intent).create().get()
    }

    /**
     * The prefix ends with the quote after the event name, so heard("error") keeps only callbacks
     * named exactly error, not every name that starts with it.
     */
    private fun heard(event: String) = toPage.filter { it.startsWith("javascript:window.integration.videoCallback('$event'") }

    private fun VideoPlayerActivity.hear(event: VideoPlayerEvent) {
        // Without idling, work that handle posts to the main looper would not have run when the
        // test checks toPage or the views.
        handle(event)
        idleMain()
    }

    @Test
    fun playlistParsing() {
        val playlist = parse("""{"items":[{"videoId":"a","startPosition":15,"preloadTime":20,"poster":"p.png"},{"videoId":"b"}],
            "repeatMode":"off","customData":{"autoplay":"false","maxBandwidth":"2500","skipEpisodeEnabled":"true"},
            "endscreenTitles":[{"titleId":"t1","thumbnail":"1.png"},{"titleId":"t2","thumbnail":"2.png"}]}""")
        // The repeat mode "off" becomes 0, while a missing mode, "all" and "shuffle" all become 1,
        // as the default checks below show.
        assertEquals(0, playlist.repeatMode)
        // The customData values are strings: "false" turns autoplay off and "2500" is read as a
        // number.
        assertFalse(playlist.autoPlay())
        assertEquals(2500, playlist.getMaxBandwidth())
        assertTrue(playlist.isSkipEpisodeEnabled())
        assertEquals(listOf("t1", "t2"), playlist.getEndscreenTitles().map { it.titleId })
        val first = playlist.playlistRequestItems[0]
        assertEquals(listOf(15, 20), listOf(first.startPosition, first.preloadTime))
        assertEquals("p.png", first.poster)

        val defaults = parse("{${items("a")}}")
        assertEquals(1, defaults.repeatMode)
        assertTrue(defaults.autoPlay())
        assertEquals(PlaybackParameters.DEFAULT_MAX_BITRATE, defaults.getMaxBandwidth())
        assertFalse(defaults.isSkipEpisodeEnabled())
        assertTrue(defaults.getEndscreenTitles().isEmpty())
        assertEquals(1, parse("{${items("a")},\"repeatMode\":\"all\"}").repeatMode)
        assertEquals(1, parse("{${items("a")},\"repeatMode\":\"shuffle\"}").repeatMode)
        // "TRUE" also enables autoplay, so the flag is matched regardless of case.
        assertTrue(parse("{${items("a")},\"customData\":{\"autoplay\":\"TRUE\"}}").autoPlay())

        // A title without a thumbnail ends the list; the ones before it stay.
        val titles = parse("""{${items("a")},"endscreenTitles":[{"titleId":"t1","thumbnail":"1"},{"titleId":"t2"},{"titleId":"t3","thumbnail":"3"}]}""")
        assertEquals(listOf("t1"), titles.getEndscreenTitles().map { it.titleId })
        // An empty items array, and an item without a videoId, both make parsing throw instead of
        // giving an empty playlist.
        assertThrows(JSONException::class.java) { parse("""{"items":[]}""") }
        assertThrows(JSONException::class.java) { parse("""{"items":[{"poster":"p.png"}]}""") }

        val player = createdPlayer("""{${items("a")},"customData":{"maxBandwidth":"1500"}}""")
        // The player field is private, so reflection reads it to show that maxBandwidth reaches
        // the player's playback parameters.
        val videoPlayer = VideoPlayerActivity::class.java.getDeclaredField("videoPlayer").apply { isAccessible = true }.get(player)
        assertEquals(1500, (videoPlayer as VideoPlayerBase).playbackParameters.maxBandwidth)
    }

    @Test
    fun nextVideoWrapsAndMoreVideosRunOutWithoutRepeat() {
        // Traced: getNextVideo(false) gives "a" but leaves no current video. Two
        // getNextVideo(true) calls then give "a" and "b", and a third makes "c" current with no
        // more videos left. One more call wraps to "a" even though repeat is off.
        val playlist = parse("{${items("a", "b", "c")},\"repeatMode\":\"off\"}")
        assertNull(playlist.getCurrentVideo())
        assertEquals("a", playlist.getNextVideo(false).videoId)
        assertNull(playlist.getCurrentVideo())
        assertEquals(listOf("a", "b"), (1..2).map { playlist.getNextVideo(true).videoId })
        assertTrue(playlist.hasMoreVideos())
        assertEquals("c", playlist.getNextVideo(true).videoId)
        assertEquals("c", playlist.getCurrentVideo()!!.videoId)
        assertFalse(playlist.hasMoreVideos())
        assertEquals("a", playlist.getNextVideo(true).videoId)

        val repeating = parse("{${items("a", "b")},\"repeatMode\":\"all\"}")
        // With repeat on, after "a" and "b" there are still more videos, and peeking with false
        // returns "a".
        repeat(2) { repeating.getNextVideo(true) }
        assertTrue(repeating.hasMoreVideos())
        assertEquals("a", repeating.getNextVideo(false).videoId)
    }

    @Test
    fun timeupdateWhenThePositionMovedTenSeconds() {
        val player = createdPlayer()
        val position = VideoPlayerPositionUpdatedEvent(session)
        // The positions are 9.999, 10.999, 19.999, 20.999, 29.999, 10.999 and 35.999 s. The
        // callback is expected only when the whole-second position is at least 10 s from the last
        // one reported, counted from 0 and in either direction. That gives 10, 20, 10 (back ten)
        // and 35, and skips 9, 19 and 29.
        for (seconds in listOf(9L, 10, 19, 20, 29, 10, 35)) {
            position.update(seconds * 1000 + 999, 40000)
            player.hear(position)
        }
        // Takes the position value from each callback's JSON; the 999 ms are gone, so whole
        // seconds are sent.
        assertEquals(listOf("10", "20", "10", "35"), heard("timeupdate").map { it.substringAfter("\"position\":\"").substringBefore("\"") })
    }

    @Test
    fun errorsAreRetriedTwiceSharingTheLimitWithTheNetworkReturn() {
        val player = createdPlayer()
        val errorView = player.findViewById<TextView>(R.id.barnplay_player_controls_error_view)
        val error = VideoPlayerErrorEvent(session, 0, 1, Exception("lookup failed"))
        // The first two errors are retried silently: the player is in the error state, but the
        // page hears nothing.
        repeat(2) { player.hear(error) }
        assertTrue(player.isInErrorState)
        assertTrue(heard("error").isEmpty())
        // The third error exceeds the limit, so the page gets one error callback and the general
        // error message is shown.
        player.hear(error)
        assertEquals(1, heard("error").size)
        assertEquals(View.VISIBLE, errorView.visibility)
        assertEquals(app.getString(R.string.player_error_message), errorView.text.toString())

        // PLAYING clears the error state and the count.
        player.hear(VideoPlayerEvent(VideoPlayerEvent.Type.PLAYING, session, 0))
        assertFalse(player.isInErrorState)
        assertEquals(View.GONE, errorView.visibility)

        // Offline there is no retry; the network's return retries, within the same limit.
        val online = app.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        connectivity.setActiveNetworkInfo(null)
        // Offline, an error is reported at once with the not-connected message and is not retried.
        player.hear(error)
        assertEquals(2, heard("error").size)
        assertEquals(app.getString(R.string.player_not_connected_message), errorView.text.toString())
        connectivity.setActiveNetworkInfo(online)
        // A change from disconnected to connected, which the player treats as a reason to retry.
        val connected = ApplicationState.instance.Event(ApplicationState.Type.NETWORK_DISCONNECT, ApplicationState.Type.NETWORK_CONNECTED, "")
        player.handle(connected)
        idleMain()
        // The first network return retries, hiding the error view. That uses one of the two
        // retries, so of the next two errors only the second reaches the page (the count goes to
        // 3). A second network return then finds no retry left, and the view stays visible.
        assertEquals(View.GONE, errorView.visibility)
        repeat(2) { player.hear(error) }
        assertEquals(3, heard("error").size)
        player.handle(connected)
        idleMain()
        assertEquals(View.VISIBLE, errorView.visibility)
    }

    @Test
    fun externalLinkParsing() {
        fun videoIdOf(json: String?): String? {
            // The activity is only built, not created, so the helper exercises link parsing alone.
            val player = Robolectric.buildActivity(VideoPlayerActivity::class.java).get()
            val inner = Uri.parse("https://www.norsazo.se/barnkanalen/video/x").buildUpon()
            // The json parameter goes inside the inner URL, and that URL is itself encoded as the
            // outer link's play parameter.
            json?.let { inner.appendQueryParameter("json", it) }
            player.loadPlaylistFromExternal(Uri.parse("https://www.norsazo.se/barnkanalen/video").buildUpon()
                    .appendQueryParameter("play", inner.build().toString()).build())
            val playlist = player.videoPlaylist ?: return null
            // A playlist from a link never autoplays and holds exactly one video, which becomes
            // current after one step.
            assertFalse(playlist.autoPlay())
            playlist.getNextVideo(true)
            assertFalse(playlist.hasMoreVideos())
            return playlist.getCurrentVideo()!!.videoId
        }
        assertEquals("v1", videoIdOf("""{"videoId":"v1"}"""))
        assertEquals("p1", videoIdOf("""{"programVersionId":"p1"}"""))
        // When both ids are given, programVersionId is used.
        assertEquals("p1", videoIdOf("""{"videoId":"v1","programVersionId":"p1"}"""))
        // A JSON with neither id, text that is not JSON, or a link without json all leave no
        // playlist, so the helper returns null.
        assertNull(videoIdOf("""{"title":"t"}"""))
        assertNull(videoIdOf("not json"))
        assertNull(videoIdOf(null))
    }
}
