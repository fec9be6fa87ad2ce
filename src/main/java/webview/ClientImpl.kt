/*
 * Decides which navigations stay inside the WebView. Page start, finish and main-frame errors are
 * forwarded to callbacks. Link loads are upgraded to https, passed to startActivitySafely for
 * phone, message, mail, WhatsApp and UPI links, or opened outside when their host is not the home
 * domain.
 */
package webview

import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import app.ui.ActivityActions
import app.ui.WebViewCallbacks
import com.aura.kabooklink.MainActivity
import util.startActivitySafely
import java.util.Locale

/* ------------------------- WebView client ------------------------- */
class ClientImpl(
    val onPageStarted: WebViewCallbacks,
    val onPageFinished: WebViewCallbacks,
    val activity: MainActivity,
    val homeHostProvider: ActivityActions,
    val onErrorCallback: WebViewCallbacks,
) : WebViewClient() {

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        onPageStarted.invoke(view,url)
    }
    override fun onPageFinished(view: WebView, url: String) {
        onPageFinished.invoke(view,url)
    }

    override fun onReceivedError(
        view: WebView, request: WebResourceRequest, error: WebResourceError
    ) {
        // Only main-frame failures reach the error callback; failed subresources such as images
        // are ignored.
        if (request.isForMainFrame) {
            val code = error.errorCode
            val desc = error.description.toString()
            onErrorCallback.invoke(code,desc)
        }
    }

    override fun shouldOverrideUrlLoading(
        view: WebView, request: WebResourceRequest
    ): Boolean {
        val url = request.url.toString()

        // Upgrade http:// to https:// and load that instead
        if (url.startsWith("http://")) {

            val fixed = url.replaceFirst("http://", "https://")
            view.loadUrl(fixed)
            // Returning true cancels the original http load, so only the https one proceeds.
            return true
        }

        // The provider is read on every navigation, and its result must be a String or the cast
        // throws.
        val home = homeHostProvider.invoke() as String
        // If parsing fails, returning false lets the WebView load the URL itself.
        val uri = runCatching { Uri.parse(url) }.getOrElse { return false }
        when ((uri.scheme ?: "").lowercase()) {
            "tel", "sms", "mailto", "whatsapp" -> {
                startActivitySafely(activity, uri, null); return true
            }

            "upi" -> {
                startActivitySafely(activity, uri, "No UPI app installed"); return true
            }
        }
        if (url.contains("api.whatsapp.com") || url.contains("wa.link") || url.contains("wa.me")) {
            startActivitySafely(activity, uri, null); return true
        }
        if (url.contains("/api/open/upi") || url.contains("protocol=phonepe") || url.contains("protocol=gpay") || url.contains(
                "protocol=paytm"
            )
        ) {
            startActivitySafely(activity, uri, "No UPI app installed"); return true
        }

        val host = uri.host?.lowercase(Locale.ROOT).orEmpty()
        val homeLower = home.lowercase(Locale.ROOT)
        val internal =
            host == homeLower || host == homeLower.removePrefix("www.") || host.endsWith(".$homeLower") || homeLower.endsWith(
                "." + host
            )
        // External http or https hosts leave the WebView; other schemes and internal pages fall
        // through and load in place.
        if (uri.scheme?.startsWith("http") == true && !internal) {
            startActivitySafely(activity, uri, null)
            return true
        }

        return false
    }
}
