/*
 * Hosts the brand site in a WebView. On create it binds the layout's views, sets up the update,
 * upload and sign-in helpers, installs the WebView clients and the JavaScript bridge, and then
 * fetches the remote config in the lifecycle scope. A fetched config is stored in brandConfig and
 * its host is loaded. If the config's version differs from the installed one, an APK download
 * starts. A fetch failure shows a toast and hides the loading overlay. The page calls back into
 * native code only through AndroidBridge.dispatch.
 */
package com.aura.kabooklink

import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.login.GoogleSignInBridge
import app.remoteconfig.BrandConfig
import app.scope.ActivityScope
import app.ui.ActivityActions
import app.ui.ActivityTask
import app.ui.FullscreenEnterCallback
import app.ui.WebViewCallbacks
import app.ui.WindowInsetsPaddingListener
import app.ui.apkInstallCoroutine
import app.update.AppUpdater
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import org.json.JSONArray
import upload.UploadHandler
import webview.ChromeClient
import webview.ClientImpl

class MainActivity : ComponentActivity() {
    lateinit var webView: WebView
    lateinit var swipeRefresh: SwipeRefreshLayout
    lateinit var loadingOverlay: View
    lateinit var fullscreenContainer: FrameLayout
    lateinit var pageProgress: ProgressBar
    lateinit var updater: AppUpdater
    internal lateinit var googleSignIn: GoogleSignInBridge
    lateinit var filePicker: UploadHandler

    @Volatile
    var brandConfig: BrandConfig? = null

    /**
     * Computed once, on first read, through an ActivityActions call.
     */
    val backgroundColorHex by lazy { ActivityActions(this, 0).invoke() as String }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        webView = findViewById(R.id.webView)
        swipeRefresh = findViewById(R.id.swipeRefresh)
        loadingOverlay = findViewById(R.id.loadingOverlay)
        fullscreenContainer = findViewById(R.id.fullscreenContainer)
        pageProgress = findViewById(R.id.pageProgress)
        // The root's padding comes from the window insets: in PageJobsTest a status top of 24 and
        // a cutout top of 40 give a top padding of 40.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.root), WindowInsetsPaddingListener())

        // These helpers take webView, so they must come after the findViewById calls above;
        // showError is the sign-in bridge's error sink.
        updater = AppUpdater(this, OkHttpClient())
        filePicker = UploadHandler(this, webView)
        googleSignIn = GoogleSignInBridge(this, webView, ActivityScope(this), ::showError)

        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // The name must match window.AndroidBridge in the page and the tests' bridge() helper.
        webView.addJavascriptInterface(AndroidBridge(), "AndroidBridge")
        // PageJobsTest shows this client injecting a background script on page start and finish,
        // stopping the refresh spinner, hiding the overlay, toasting main-frame load errors and
        // routing links by scheme.
        webView.webViewClient = ClientImpl(
            WebViewCallbacks(this, 1), WebViewCallbacks(this, 2), this, ActivityActions(this, 3), WebViewCallbacks(this, 0),
        )
        // The bar is visible with the given value below 100 and gone at 100; for example, 40 shows
        // it at 40.
        webView.webChromeClient = ChromeClient(
            { progress -> pageProgress.progress = progress; pageProgress.visibility = if (progress < 100) View.VISIBLE else View.GONE },
            this, FullscreenEnterCallback(this), ActivityActions(this, 1),
        )
        swipeRefresh.setOnRefreshListener { webView.reload() }

        // lifecycleScope runs on the main thread, so the view updates in onSuccess need no thread
        // switch, and the job is cancelled with the activity.
        lifecycleScope.launch {
            (application as KabooklinkApp).brandRepository.configService.fetchConfig()
                .onSuccess { config ->
                    brandConfig = config
                    // An appHost ending in /site is loaded as /site/, as StartTest asserts.
                    webView.loadUrl(config.withTrailingSlash())
                    // Plain string inequality, so any different versionName starts the download,
                    // not only a newer one.
                    if (config.androidVersion != packageManager.getPackageInfo(packageName, 0).versionName) {
                        val toast = Toast.makeText(this@MainActivity, "Downloading update ${config.androidVersion}", Toast.LENGTH_LONG)
                        toast.show()
                        // UpdateTest shows the APK ending up under files/updates and an install
                        // intent being started.
                        apkInstallCoroutine(this@MainActivity, config, toast)
                    }
                }
                .onFailure { e ->
                    showError("Could not load config: ${e.message}")
                    // No page will load to hide the overlay on finish, so it is hidden here.
                    hideLoading()
                }
        }
    }

    fun showError(message: String) {
        // runOnUiThread lets background callers, such as the sign-in bridge, show toasts.
        runOnUiThread { Toast.makeText(this, message, Toast.LENGTH_LONG).show() }
    }

    fun hideLoading() {
        // StartTest shows the overlay GONE after this runs on a config failure.
        runOnUiThread(ActivityTask(this, 2))
    }

    fun restoreSystemBars() {
        WindowInsetsControllerCompat(window, window.decorView).show(WindowInsetsCompat.Type.systemBars())
    }

    /** The page's one way back: window.AndroidBridge.dispatch(name, JSON array of the arguments). */
    inner class AndroidBridge {
        /**
         * WebView calls this on a background thread, not the main thread, hence the runOnUiThread
         * posts below.
         */
        @JavascriptInterface
        fun dispatch(name: String, argsJson: String) {
            // argsJson must be JSON array text; anything else makes this constructor throw
            // JSONException.
            val args = JSONArray(argsJson)
            // WebViewData completes the sign-in bridge's pending deferred with the first argument
            // and is dropped when none is pending; unknown names are only logged.
            when (name) {
                "ConsoleLog" -> Log.i("WebConsole", args.optString(0))
                "FilePickerChannel" -> runOnUiThread(ActivityTask(this@MainActivity, 0))
                "GoogleSignIn" -> runOnUiThread(ActivityTask(this@MainActivity, 1))
                "WebViewData" -> googleSignIn.pendingResult?.complete(args.optString(0))
                else -> Log.w("MainActivity", "Unknown bridge handler $name")
            }
        }
    }
}
