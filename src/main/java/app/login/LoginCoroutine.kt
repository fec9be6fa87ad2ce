package app.login

import app.di.LoginDeps
import app.remoteconfig.BrandConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.UUID

/**
 * Google sign-in, then the brand's login with the page's values; the site URL with the session
 * token loads in the WebView, a failure goes to onError.
 */
internal class LoginCoroutine(
    val bridge: GoogleSignInBridge,
    val webClientId: String,
    val config: BrandConfig,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A null token has already been reported by the bridge.
        val token = bridge.requestGoogleIdToken(webClientId) ?: return
        val page = bridge.fetchWebViewData()
        val data = WebViewData(
            userAgent = page.text("userAgent") ?: bridge.webView.settings.userAgentString,
            fbp = page.text("fbp"),
            fbc = page.text("fbc"),
            visitorId = page.text("visitorId") ?: UUID.randomUUID().toString(),
        )
        val client = bridge.activity.updater.httpClient
        withContext(Dispatchers.IO) { LoginApi(LoginDeps(config, client), data, token)() }
            .onSuccess { url -> bridge.webView.loadUrl(url) }
            .onFailure { e -> bridge.onError(e.message ?: "Login failed") }
    }

    private fun JSONObject?.text(name: String): String? =
        if (this == null || isNull(name)) null else optString(name).ifEmpty { null }
}
