/*
 * Exchanges a Google ID token, together with values read from the page, for an app session URL.
 * invoke posts a JSON body to the glogin endpoint on gLoginHost, requires an HTTP success code and
 * a status.statusDesc of "Success", then takes the bearer token from the Authorization response
 * header. The result is the configured base URL with a token query parameter. Every failure,
 * whether network, HTTP, parsing or a missing token, ends as Result.failure and is logged.
 */
package app.login

import android.util.Log

import app.di.LoginDeps

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

internal class LoginApi(
    private val env: LoginDeps,
    private val webViewData: WebViewData,
    private val token: String,
) {
    /**
     * OkHttp's execute() is synchronous, so this blocks whichever thread the caller's coroutine
     * runs on.
     */
    suspend operator fun invoke(): Result<String> {
        return runCatching {
            val now = System.currentTimeMillis()
            val json = JSONObject().apply {
                put("token", token)
                put("userAgent", webViewData.userAgent)
                put("fbc", webViewData.fbc)
                // When the page has no fbp, one is synthesised from the current time. For example,
                // now = 1700 gives "fb.1.1700.1700".
                put("fbp", webViewData.fbp ?: "fb.1.$now.$now")
                put("visitorId", webViewData.visitorId)
                put("atag", "")
                put("clickId", "")
                put("c", "")
            }

            val config = env.appConfig
            val origin = config.withTrailingSlash().trimEnd('/')
            // gLoginHost may carry its own scheme; otherwise https is assumed.
            val effectiveHost = if (config.gLoginHost.startsWith("http")) config.gLoginHost else "https://${config.gLoginHost}"
            val url = "$effectiveHost/api/auth/glogin"

            val body = json.toString().toRequestBody("application/json".toMediaType())
            val request = Request.Builder()
                .url(url)
                .post(body)
                .header("Origin", origin)
                .header("Referer", config.withTrailingSlash())
                .header("User-Agent", webViewData.userAgent)
                .header("Accept", "application/json, text/plain, */*")
                .build()

            // use closes the response on every path, including the throws below.
            env.client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    throw IllegalStateException("Login API HTTP ${response.code}")
                }
                // The body can be read only once, so it is kept in bodyStr for both parsing and
                // the error excerpt.
                val bodyStr = response.body?.string()
                    ?: throw IllegalStateException("Empty login response")
                val root = runCatching { JSONObject(bodyStr) }.getOrElse {
                    // The excerpt is capped at 160 characters to keep exception messages short.
                    throw IllegalStateException("Login API returned non-JSON: ${bodyStr.take(160)}")
                }
                // Success requires the exact string "Success". A missing status object or field
                // reports "Unknown status".
                val statusDesc = root.optJSONObject("status")?.optString("statusDesc")
                if (statusDesc != "Success") {
                    throw IllegalStateException("Login failed: ${statusDesc ?: "Unknown status"}")
                }

                val rawToken = response.header("Authorization")
                    ?: response.header("authorization")
                    ?: throw IllegalStateException("Authorization header missing on login response")
                // For example, "Bearer abc " becomes "abc". removePrefix is case-sensitive, so
                // other casings of the prefix are left in place.
                val cleanToken = rawToken.trim().removePrefix("Bearer ").trim()
                if (cleanToken.isEmpty()) {
                    throw IllegalStateException("Empty token in Authorization header")
                }

                val separator = if ("?" in config.withTrailingSlash()) "&" else "?"
                "${config.withTrailingSlash()}${separator}token=$cleanToken"
            }
        }.onFailure { error ->
            Log.e("LoginApi", "Login API failed: ${error.message}")
        }
    }
}
