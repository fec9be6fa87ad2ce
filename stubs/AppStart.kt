// The start: runs the app under Robolectric (the host here) against the stand-in brand server and
// prints the config it fetched and the URL the WebView loaded. Not a test; README has its command.
package stubs

import android.os.Looper
import com.aura.kabooklink.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        BrandServer(File("stubs/brand-config.json")).use { server ->
            System.setProperty("kabooklink.configUrl", server.url)
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            idleUntil { activity.brandConfig != null || ShadowToast.getLatestToast() != null }
            println("Config fetched: ${activity.brandConfig}")
            println("Shown: ${ShadowToast.getTextOfLatestToast()}")
            println("WebView loaded: ${shadowOf(activity.webView).lastLoadedUrl}")
        }
    }
}

/** Runs the main looper until the condition holds, or fails after the timeout. */
fun idleUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "Timed out waiting" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}
