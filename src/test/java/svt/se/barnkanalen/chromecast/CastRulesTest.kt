/*
 * Checks the casting rules that need no receiver: how player-state ids and internal event names
 * are looked up, how a parsed playlist becomes queue items, which image the cast options pick, and
 * what status the page is sent when there is no session. Each test runs under Robolectric and
 * resets the app singletons afterwards, so a controller or state set by one test never reaches the
 * next.
 */
package svt.se.barnkanalen.chromecast

import android.net.Uri
import android.webkit.WebView
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.common.images.WebImage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import svt.se.barnkanalen.activity.CastExpandedControlsActivity
import svt.se.barnkanalen.app
import svt.se.barnkanalen.javascript.JavascriptController
import svt.se.barnkanalen.models.chromecast.CastPlaylist
import svt.se.barnkanalen.resetAppSingletons

@RunWith(RobolectricTestRunner::class)
class CastRulesTest {

    @After
    fun tearDown() = resetAppSingletons()

    @Test
    fun playerStatesMapByIdAndInternalEventsByExactName() {
        // Ids 0 to 4 map in order to the five state values, so an index into this list equals the
        // id.
        assertEquals(listOf("unknown", "idle", "playing", "paused", "buffering"), (0..4).map { CastUtil.PlayerState.fromId(it)!!.value })
        // An id past the last state gives null rather than a default state.
        assertNull(CastUtil.PlayerState.fromId(5))
        assertEquals(CastUtil.ChromecastInternalEvent.Connected, CastUtil.ChromecastInternalEvent.fromString("Connected"))
        // Name lookup is case-sensitive: "CONNECTED" does not match the event named "Connected"
        // and yields null.
        assertNull(CastUtil.ChromecastInternalEvent.fromString("CONNECTED"))
    }

    @Test
    fun theQueueBuilderMakesOneItemPerVideoWithItsPosterTwice() {
        // The first item sets every optional field, while the second has only videoId and poster,
        // so the builder must cope with a missing startPosition, preloadTime and customData.
        val playlist = CastPlaylist.parseJSON("""{"items":[
            {"videoId":"a","poster":"https://x/a.png","startPosition":5,"preloadTime":10,"customData":{"episodeTitle":"A"}},
            {"videoId":"b","poster":"https://x/b.png"}],"repeatMode":"off","customData":{"senderUserId":"u1"}}""")
        val items = CastMediaQueueBuilder.buildMediaQueueItems(playlist)

        assertEquals(listOf("a", "b"), items.map { it.media.contentId })
        val first = items[0].media
        assertEquals("A", first.customData.getString("episodeTitle"))
        assertEquals("a", first.metadata.getString("videoId"))
        // The poster URL is added twice, so the picker below still finds the poster when it asks
        // for the second image.
        assertEquals(listOf("https://x/a.png", "https://x/a.png"), first.metadata.images.map { it.url.toString() })
        // A repeatMode of "off" parses to 0.
        assertEquals(0, playlist.repeatMode)
        assertEquals("u1", playlist.senderUserId)
        // The input JSON has no "client" field, so parsing itself adds "barnplay" to the
        // playlist's custom data.
        assertEquals("barnplay", playlist.customDataJSON.getString("client"))
    }

    @Test
    fun theImagePickerTakesTheSecondImageForEveryTypeButZero() {
        val mediaOptions = CastOptionsProvider().getCastOptions(app).castMediaOptions
        assertEquals(CastExpandedControlsActivity::class.java.name, mediaOptions.expandedControllerActivityClassName)
        val picker = mediaOptions.imagePicker
        val metadata = MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE)
        // Null metadata and metadata without images both give null rather than throwing.
        assertNull(picker.onPickImage(null, 0))
        assertNull(picker.onPickImage(metadata, 0))

        val poster = WebImage(Uri.parse("https://x/1.png"))
        metadata.addImage(poster)
        // With a single image, type 3 falls back to the first image. With two images, type 0 takes
        // the first and type 3 takes the second.
        assertSame(poster, picker.onPickImage(metadata, 3))
        val second = WebImage(Uri.parse("https://x/2.png"))
        metadata.addImage(second)
        assertSame(poster, picker.onPickImage(metadata, 0))
        assertSame(second, picker.onPickImage(metadata, 3))
    }

    @Test
    fun withoutASessionThePageHearsDisconnectedAtPositionZero() {
        val toPage = mutableListOf<String>()
        // The recording WebView captures each javascript: URL the controller would load, so the
        // page's call can be read as a plain string.
        JavascriptController.instance = JavascriptController().apply {
            setApplicationStarted(true)
            setWebView(object : WebView(app) {
                override fun loadUrl(url: String) {
                    toPage += url
                }
            })
        }
        // A null session with the event "onSessionEnded" must report Disconnected at position 0
        // and echo the event name as eventMethod.
        app.getCastController()!!.onChromecastStatusChanged(null, "onSessionEnded")

        // single() also proves that exactly one call reaches the page.
        assertEquals("javascript:window.integration.setChromecastStatus('Disconnected', '{\"currentPosition\":0,\"eventMethod\":\"onSessionEnded\"}');", toPage.single())
    }
}
