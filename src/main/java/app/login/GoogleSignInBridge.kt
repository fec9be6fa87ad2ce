/*
 * Bridges a WebView page and Android Credential Manager for Google sign-in, and reads identifying
 * values back from the page. requestGoogleIdToken tries the Sign in with Google option first and
 * falls back to a plain Google ID option, each through getGoogleCredential, which turns every
 * non-cancellation failure into a null result, an onError message and a googleSignInError event on
 * the page. fetchWebViewData injects a script and then waits, for a short fixed time, on
 * pendingResult. It never completes that deferred itself, so it depends on the page's reply being
 * routed back into pendingResult. Scripts always run on the WebView's thread through evaluateJs.
 */
package app.login

import android.util.Log
import android.webkit.WebView

import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCustomCredentialOption
import androidx.credentials.exceptions.GetCredentialException

import app.scope.ActivityScope

import com.aura.kabooklink.MainActivity

import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

import org.json.JSONObject

/**
 * Upper bound in milliseconds on how long fetchWebViewData waits for the page to answer before
 * giving up with null.
 */
private const val WEBVIEW_DATA_TIMEOUT_MS = 600L

/**
 * onError receives the same user-facing message that is sent to the page in the googleSignInError
 * event.
 */
internal class GoogleSignInBridge(
    val activity: MainActivity,
    val webView: WebView,
    val bridgeScope: ActivityScope,
    val onError: (String) -> Unit,
) {

    // Completed with the JSON payload sent back by the page's 'WebViewData' handler
    @Volatile
    var pendingResult: CompletableDeferred<String?>? = null

    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    val credentialManager = CredentialManager.create(activity)

    /**
     * Returns the raw ID token string, or null when both credential options fail.
     */
    suspend fun requestGoogleIdToken(serverClientId: String): String? {
        val signInWithGoogle = GetSignInWithGoogleOption.Builder(serverClientId).build()
        val googleIdOption = GetGoogleIdOption.Builder()
            .setFilterByAuthorizedAccounts(false)
            .setServerClientId(serverClientId)
            .setAutoSelectEnabled(false)
            .build()

        // A null from the first option triggers the fallback. Because getGoogleCredential reports
        // each failure itself, a failed first attempt still calls onError and dispatches
        // googleSignInError before the second attempt runs.
        return getGoogleCredential(signInWithGoogle)
            ?: getGoogleCredential(googleIdOption)?.also {
                Log.i("GoogleSignInBridge", "Sign-in succeeded via fallback GetGoogleIdOption")
            }
    }

    suspend fun fetchWebViewData(): JSONObject? {
        val deferred = CompletableDeferred<String?>()
        // Publishing the deferred before injecting the script ensures that a reply arriving
        // quickly has something to complete. A later call replaces it, so only the newest request
        // can receive the reply.
        pendingResult = deferred

        // visitorId comes from localStorage, then the visitorId cookie, then a random base-36
        // string. If window.__nativeBridge is absent, nothing is posted and the wait below ends by
        // timeout.
        evaluateJs(
            """
        (function() {
          const data = {
            userAgent: navigator.userAgent,
            fbp: localStorage.getItem('_fbp') || null,
            visitorId: localStorage.getItem('visitorId')
              || (document.cookie.match(/visitorId=([^;]+)/) ? document.cookie.match(/visitorId=([^;]+)/)[1] : null)
              || (Math.random().toString(36).substring(2,15) + Math.random().toString(36).substring(2,15)),
            fbc: localStorage.getItem('_fbc') || null,
            atag: '',
            clickId: '',
            c: ''
          };
          if (typeof window.__nativeBridge !== 'undefined') {
            window.__nativeBridge.callHandler('WebViewData', JSON.stringify(data));
          }
        })();
    """
        )

        // Only the timeout is turned into null. Any other cancellation of the calling coroutine
        // still propagates.
        val resultStr = try {
            withTimeout(WEBVIEW_DATA_TIMEOUT_MS) {
                deferred.await()
            }
        } catch (e: TimeoutCancellationException) {
            null
        } finally {
            // The field is cleared only if it still holds this call's deferred, so a newer call's
            // pending request is not wiped out.
            if (pendingResult === deferred) pendingResult = null
        }
        // A reply that is not valid JSON gives null instead of an exception.
        return resultStr?.let { runCatching { JSONObject(it) }.getOrNull() }
    }

    fun evaluateJs(script: String) {
        // evaluateJavascript must run on the WebView's thread, so the call is posted. Its result
        // callback is null, and any value returned by the script is discarded.
        webView.post { webView.evaluateJavascript(script, null) }
    }

    /**
     * Returns null on any failure after notifying onError and the page; cancellation is rethrown.
     */
    suspend fun getGoogleCredential(googleIdOption: GetCustomCredentialOption): String? {
        val request = GetCredentialRequest.Builder()
            .addCredentialOption(googleIdOption)
            .build()

        // runCatching also catches CancellationException, so onFailure rethrows it below to keep
        // coroutine cancellation working. The blocking getCredential call runs on the IO
        // dispatcher.
        return runCatching {
            withContext(Dispatchers.IO) {
                credentialManager.getCredential(activity, request)
            }
        }.fold(
            onSuccess = { response ->
                GoogleIdTokenCredential.createFrom(response.credential.data).idToken
            },
            onFailure = { throwable ->
                if (throwable is CancellationException) throw throwable
                val optionName = googleIdOption::class.java.simpleName
                val message = if (throwable is GetCredentialException) {
                    // The log records which option failed and the raw exception type, which is
                    // useful because both options go through this path.
                    Log.w(
                        "GoogleSignInBridge",
                        "CredentialManager[$optionName] failure type=${throwable.type} msg=${throwable.message}",
                        throwable,
                    )
                    // Both the androidx and the platform type strings are matched. For example, a
                    // platform TYPE_USER_CANCELED yields "Sign-in cancelled", and any type not
                    // listed falls through to the generic Play Services message.
                    when (throwable.type) {
                        "androidx.credentials.TYPE_USER_CANCELED" -> "Sign-in cancelled"
                        "androidx.credentials.TYPE_NO_CREDENTIAL" -> "No Google account on this device — add one in Settings → Passwords & accounts"
                        "androidx.credentials.TYPE_INTERRUPTED" -> "Sign-in interrupted, please retry"
                        "android.credentials.GetCredentialException.TYPE_USER_CANCELED" -> "Sign-in cancelled"
                        "android.credentials.GetCredentialException.TYPE_NO_CREDENTIAL" -> "No Google account on this device — add one in Settings → Passwords & accounts"
                        else -> "Sign-in failed: please update Google Play Services and retry"
                    }
                } else {
                    // Anything that is not a GetCredentialException, such as a parsing failure in
                    // createFrom, is reported with its class name and message.
                    Log.e("GoogleSignInBridge", "Sign-in unexpected failure", throwable)
                    "Sign-in failed: ${throwable::class.simpleName} ${throwable.message}"
                }
                onError(message)
                evaluateJs(
                    """
                    window.dispatchEvent(new CustomEvent('googleSignInError', {
                      detail: { error: ${JSONObject.quote(message)} }
                    }));
                    """.trimIndent()
                )
                null
            },
        )
    }
}
