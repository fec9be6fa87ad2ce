/*
 * Robolectric tests that start MainActivity against a BrandServer through withApp. They drive the
 * WebView's client and chrome client directly through shadows, then read back views, toasts, logs
 * and started intents. They cover the page start and finish hooks, pull-to-refresh, the JavaScript
 * bridge, load errors, link routing by scheme, fullscreen video, the camera permission, insets,
 * progress and two ActivityActions results.
 */
package com.aura.kabooklink

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.WindowManager
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.ui.ActivityActions
import kotlinx.coroutines.CompletableDeferred
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class PageJobsTest {
    /**
     * Only the URL and the main-frame flag vary; the other answers are fixed values the client may
     * read.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun pageHooksRunAndTheBridgeAnswers() = withApp { activity ->
        val web = shadowOf(activity.webView)
        // Both page start and page finish must evaluate the background script, which is checked
        // through the last evaluated JavaScript.
        web.webViewClient.onPageStarted(activity.webView, "x", null)
        assertTrue(web.lastEvaluatedJavascript.contains("__nativeBgFix"))
        // Set first, so the finish hook can be seen clearing it.
        activity.swipeRefresh.isRefreshing = true
        web.webViewClient.onPageFinished(activity.webView, "x")
        assertTrue(web.lastEvaluatedJavascript.contains("__nativeBgFix"))
        assertFalse(activity.swipeRefresh.isRefreshing)
        assertEquals(View.GONE, activity.loadingOverlay.visibility)

        // The listener is read by reflection from the mListener field, and it must call reload
        // exactly once.
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(activity.swipeRefresh, "mListener").onRefresh()
        assertEquals(1, web.reloadInvocations)

        // Bridge arguments are JSON array text; ConsoleLog logs the first one under the tag
        // WebConsole.
        activity.bridge().dispatch("ConsoleLog", "[\"hello from the page\"]")
        assertTrue(ShadowLog.getLogsForTag("WebConsole").any { it.msg == "hello from the page" })
        // A deferred is planted by hand, so WebViewData is checked without running sign-in; its
        // argument is itself JSON text, hence the double encoding.
        val pending = CompletableDeferred<String?>()
        activity.googleSignIn.pendingResult = pending
        activity.bridge().dispatch("WebViewData", JSONArray().put("{\"visitorId\":\"v1\"}").toString())
        assertEquals("{\"visitorId\":\"v1\"}", pending.getCompleted())
    }

    @Test
    fun mainFrameLoadErrorIsShownAndSubResourceErrorIgnored() = withApp { activity ->
        val client = shadowOf(activity.webView).webViewClient
        // The same error serves both calls, so only the main-frame flag decides whether a toast
        // appears.
        val error = object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        // A sub-resource failure must produce no toast.
        client.onReceivedError(activity.webView, request("https://cdn.example/a.js", mainFrame = false), error)
        assertNull(ShadowToast.getLatestToast())
        // A main-frame failure toasts the error description and also hides the overlay.
        client.onReceivedError(activity.webView, request("https://brand.example/"), error)
        assertEquals("Load error: net::ERR_NAME_NOT_RESOLVED", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, activity.loadingOverlay.visibility)
    }

    /**
     * appHost is rewritten to a www host so that host matching around that prefix can be checked.
     */
    @Test
    fun linksAreRoutedByScheme() = withApp(configFile { it.replace("\${server}/site", "https://www.brand.example") }) { activity ->
        val client = shadowOf(activity.webView).webViewClient
        val started = shadowOf(activity)
        fun route(url: String) = client.shouldOverrideUrlLoading(activity.webView, request(url))
        fun opened(): Uri? = started.nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW }?.data

        // A plain http link on the site's host stays in the WebView but is loaded over https, and
        // true is returned because the client loads it itself.
        assertTrue(route("http://www.brand.example/promo"))
        assertEquals("https://www.brand.example/promo", shadowOf(activity.webView).lastLoadedUrl)
        // Each of these schemes and outside hosts goes to an ACTION_VIEW intent carrying the
        // unchanged URL.
        for (url in listOf(
            "tel:+911234", "sms:+911234", "mailto:help@brand.example", "whatsapp://send?text=hi",
            "https://wa.me/911234", "upi://pay?pa=brand@upi", "https://pay.example/pay?protocol=gpay",
            "https://other.example/page",
        )) {
            assertTrue(url, route(url))
            assertEquals(url, opened().toString())
        }
        // The www host, the bare domain and a deeper subdomain all return false and start nothing,
        // so they load in place.
        for (url in listOf("https://www.brand.example/a", "https://brand.example/b", "https://m.www.brand.example/c")) {
            assertFalse(url, route(url))
            assertNull(url, opened())
        }

        // With checkActivities set, startActivity throws when nothing resolves, which leads to the
        // UPI fallback toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        assertTrue(route("upi://pay?pa=brand@upi"))
        assertEquals("No UPI app installed", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun fullscreenVideoEntersAndLeaves() = withApp { activity ->
        val chrome = shadowOf(activity.webView).webChromeClient
        var hidden = 0
        // Counts the calls of onCustomViewHidden.
        val callback = WebChromeClient.CustomViewCallback { hidden++ }
        val video = View(activity)
        // Entering shows the container with the video as its first child and sets keep-screen-on.
        chrome.onShowCustomView(video, callback)
        assertEquals(View.VISIBLE, activity.fullscreenContainer.visibility)
        assertSame(video, activity.fullscreenContainer.getChildAt(0))
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)

        // A second show while one is active is refused: its callback runs at once and the first
        // video stays.
        chrome.onShowCustomView(View(activity), callback)
        assertEquals(1, hidden)
        assertSame(video, activity.fullscreenContainer.getChildAt(0))

        // Leaving calls the saved callback, bringing the count to 2, hides and empties the
        // container and clears keep-screen-on.
        chrome.onHideCustomView()
        assertEquals(2, hidden)
        assertEquals(View.GONE, activity.fullscreenContainer.visibility)
        assertEquals(0, activity.fullscreenContainer.childCount)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON == 0)
    }

    @Test
    fun cameraAloneIsGranted() = withApp { activity ->
        val granted = mutableListOf<Boolean>()
        // Each request records true when granted and false when denied.
        fun ask(vararg resources: String) = shadowOf(activity.webView).webChromeClient.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin(): Uri = Uri.parse("https://www.brand.example")
            override fun getResources() = arrayOf(*resources)
            override fun grant(resources: Array<out String>) { granted += true }
            override fun deny() { granted += false }
        })
        // Video capture alone is granted, but adding audio capture denies the whole request.
        ask(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        ask(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        assertEquals(listOf(true, false), granted)
    }

    @Test
    fun insetsPadTheRootView() = withApp { activity ->
        val root = activity.findViewById<View>(R.id.root)
        // The cutout and the status bar overlap at the top, and the expected top padding, 40, is
        // the cutout's rather than the status bar's 24.
        val insets = WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, 24, 0, 0))
            .setInsets(WindowInsetsCompat.Type.displayCutout(), Insets.of(5, 40, 6, 0))
            .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 0, 30))
            .build()
        ViewCompat.dispatchApplyWindowInsets(root, insets)
        assertEquals(listOf(5, 40, 6, 30), listOf(root.paddingLeft, root.paddingTop, root.paddingRight, root.paddingBottom))
    }

    @Test
    fun progressFeedsThePageProgressBar() = withApp { activity ->
        val chrome = shadowOf(activity.webView).webChromeClient
        // Below 100 the bar is visible with that value; at 100 it is hidden.
        chrome.onProgressChanged(activity.webView, 40)
        assertEquals(40, activity.pageProgress.progress)
        assertEquals(View.VISIBLE, activity.pageProgress.visibility)
        chrome.onProgressChanged(activity.webView, 100)
        assertEquals(View.GONE, activity.pageProgress.visibility)
    }

    @Test
    fun backgroundColourAndBrandConfigActions() = withApp { activity ->
        assertEquals("#10131A", activity.backgroundColorHex)
        assertSame(activity.brandConfig, ActivityActions(activity, 2).invoke())
    }
}
