package svt.se.barnkanalen.video

import android.webkit.WebView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import svt.se.barnkanalen.activity.MainActivity
import svt.se.barnkanalen.activity.VideoPlayerActivity
import svt.se.barnkanalen.barnplayBridge
import svt.se.barnkanalen.fromPage
import svt.se.barnkanalen.idleMain
import svt.se.barnkanalen.javascript.JavascriptController
import svt.se.barnkanalen.launchMain
import svt.se.barnkanalen.page
import svt.se.barnkanalen.resetAppSingletons
import svt.se.barnkanalen.svpBridge
import videoapi.VideoApiServer
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class NativePlaybackJobsTest {

    private lateinit var server: VideoApiServer
    private val toPage = CopyOnWriteArrayList<String>()

    @Before
    fun setUp() {
        server = VideoApiServer.start(0)
        System.setProperty("videoapi.base", server.baseUrl + "/video/")
    }

    @After
    fun tearDown() {
        resetAppSingletons()
        server.stop()
    }

    private fun waitFor(what: String, maxMillis: Long = 60000, condition: () -> Boolean) {
        var t = 0L
        while (t < maxMillis) {
            if (condition()) return
            idleMain(10)
            Thread.sleep(1)
            t += 10
        }
        fail("Timed out waiting for $what; page heard $toPage")
    }

    private fun startedMain(): MainActivity {
        val main = launchMain().get()
        fromPage { main.page.barnplayBridge().applicationStarted() }
        JavascriptController.getInstance().setWebView(object : WebView(main) {
            override fun loadUrl(url: String) {
                toPage += url
            }
        })
        return main
    }

    private fun openPlayer(main: MainActivity, playlist: String): VideoPlayerActivity {
        fromPage { main.page.svpBridge().loadNativePlayerPlaylist(playlist) }
        val intent = shadowOf(main).nextStartedActivityForResult.intent
        return Robolectric.buildActivity(VideoPlayerActivity::class.java, intent).setup().get()
    }

    private fun heard(call: String) = toPage.any { it.contains(call) }

    @Test
    fun job8_playsAPlaylistAndReportsToThePage() {
        val t0 = System.currentTimeMillis()
        val main = startedMain()
        println("T main " + (System.currentTimeMillis() - t0))
        val player = openPlayer(main, """{"items":[{"videoId":"dashvtt"}],"repeatMode":"off"}""")
        println("T open " + (System.currentTimeMillis() - t0))
        waitFor("playing") { heard("videoCallback('playing'") }
        println("T playing " + (System.currentTimeMillis() - t0))
        waitFor("ended") { heard("videoCallback('ended'") }
        println("T ended " + (System.currentTimeMillis() - t0))
        toPage.forEach { println(it) }
    }

    private val VideoPlayerActivity.player get() = VideoPlayerActivity::class.java.getDeclaredField("videoPlayer").apply { isAccessible = true }.get(this) as se.norsazo.player.VideoPlayer
    private val VideoPlayerActivity.controls get() = supportFragmentManager.findFragmentById(svt.se.barnkanalen.R.id.player_controls_fragment) as VideoPlayerControlsFragment
    private fun VideoPlayerActivity.view(id: Int) = findViewById<android.view.View>(id)

    @Test
    fun job9_controls() {
        val main = startedMain()
        val player = openPlayer(main, """{"items":[{"videoId":"dashsubs","startPosition":20},{"videoId":"dashvtt"}],"repeatMode":"off","customData":{"skipEpisodeEnabled":"true"}}""")
        waitFor("playing") { heard("videoCallback('playing'") }
        idleMain(500)
        val R = svt.se.barnkanalen.R.id::class
        println("state " + player.player.state)
        println("cw visible " + player.view(svt.se.barnkanalen.R.id.barnplay_player_continue_watching).visibility)
        println("subs visible " + player.view(svt.se.barnkanalen.R.id.barnplay_player_controls_subtitle).visibility)
        println("skip visible " + player.view(svt.se.barnkanalen.R.id.barnplay_player_controls_skip_to_next).visibility)
        println("seek visible " + player.view(svt.se.barnkanalen.R.id.barnplay_player_controls_timeline).visibility)
        println("seek width " + player.view(svt.se.barnkanalen.R.id.barnplay_player_controls_timeline).width)
        println("remaining " + (player.view(svt.se.barnkanalen.R.id.barnplay_player_controls_right_time) as android.widget.TextView).text)
        player.view(svt.se.barnkanalen.R.id.barnplay_player_controls_play_pause_button).performClick()
        idleMain(100)
        println("state after pause " + player.player.state)
        player.view(svt.se.barnkanalen.R.id.barnplay_player_controls_play_pause_button).performClick()
        idleMain(100)
        println("state after play " + player.player.state)
        player.view(svt.se.barnkanalen.R.id.barnplay_player_continue_watching).performClick()
        idleMain(100)
        println("pos after cw " + player.player.positionInMillis)
        player.view(svt.se.barnkanalen.R.id.barnplay_player_controls_subtitle).performClick()
        idleMain(100)
        val sb = player.view(svt.se.barnkanalen.R.id.barnplay_player_controls_timeline) as android.widget.SeekBar
        val l = shadowOf(sb).onSeekBarChangeListener
        l.onStartTrackingTouch(sb)
        l.onProgressChanged(sb, 30000, true)
        println("remaining drag " + (player.view(svt.se.barnkanalen.R.id.barnplay_player_controls_right_time) as android.widget.TextView).text)
        l.onStopTrackingTouch(sb)
        idleMain(300)
        println("pos after seek " + player.player.positionInMillis)
        player.view(svt.se.barnkanalen.R.id.activity_video_player_layout).performClick()
        idleMain(2000)
        println("controls vis " + player.controls.requireView().visibility)
        player.view(svt.se.barnkanalen.R.id.activity_video_player_layout).performClick()
        idleMain(500)
        println("controls vis " + player.controls.requireView().visibility)
        player.view(svt.se.barnkanalen.R.id.barnplay_player_controls_skip_to_next).performClick()
        waitFor("playing 2") { heard("videoCallback('playing', '{\"videoId\":\"dashvtt\"}')") }
        player.view(svt.se.barnkanalen.R.id.barnplay_player_controls_back_button).performClick()
        idleMain()
        println("finishing " + player.isFinishing)
        toPage.forEach { println(it) }
    }
}
