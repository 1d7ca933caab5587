package svt.se.barnkanalen

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import svt.se.barnkanalen.activity.MainActivity
import svt.se.barnkanalen.activity.VideoPlayerActivity
import java.io.File
import java.time.Duration

/**
 * The start. Robolectric is the app's host here, so this does the host's part and no more: it sends the launcher
 * intent to MainActivity (or, with -Dstart.url, a VIEW intent to the activity whose filter takes that address),
 * starts each activity the app starts, runs the main looper for -Dstart.seconds, prints what the screen shows and
 * writes target/start.png. Unless -Dvideoapi.base is given, it starts the stand-in video API and points the app at
 * it. Not a test: run it with `mvn -B test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {

    @Test
    fun start() {
        if (System.getProperty("videoapi.base") == null) {
            startVideoApi()
        }
        val url = System.getProperty("start.url")
        val intent = if (url == null) {
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)
        } else {
            Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage(app.packageName)
        }
        val target = app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name
        var top: Activity = Robolectric.buildActivity(Class.forName(target) as Class<out Activity>, intent).setup().get()

        val until = System.currentTimeMillis() + 1000 * (System.getProperty("start.seconds") ?: "5").toLong()
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
            val started = shadowOf(app).nextStartedActivity ?: continue
            top = Robolectric.buildActivity(Class.forName(started.component!!.className) as Class<out Activity>, started).setup().get()
        }

        val root = top.window.decorView
        println("top activity: ${top.javaClass.name}" + if (top.isFinishing) " (finishing)" else "")
        println("action bar: " + ((top as? AppCompatActivity)?.supportActionBar?.let { if (it.isShowing) "showing" else "hidden" } ?: "none"))
        (top as? MainActivity)?.let { println("web view loaded: ${shadowOf(it.webViewContainer.getChildAt(0) as WebView).lastLoadedUrl}") }
        visibleTexts(root).forEach { println("text: $it") }
        try {
            val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("picture: target/start.png")
        } catch (e: Throwable) {
            println("no picture: $e")
        }
    }

    private fun visibleTexts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
