/*
 * Tests Google sign-in end to end against a BrandServer with ShadowCredentialManager, the errors
 * the user sees, and LoginApi's response rules against a loopback HttpServer. The sign-in tests
 * dispatch bridge calls as the page would, then idle the main looper until the WebView or a toast
 * shows the outcome.
 */
package com.aura.kabooklink

import android.os.Looper
import app.di.LoginDeps
import app.login.LoginApi
import app.login.WebViewData
import app.remoteconfig.BrandConfig
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import stubs.BrandServer
import stubs.ShadowCredentialManager
import stubs.idleUntil
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    /**
     * ShadowCredentialManager.cancel is a static flag, so it is reset after every test to keep a
     * cancelled state from reaching the next one.
     */
    @After
    fun signInAnswersAgain() {
        ShadowCredentialManager.cancel = false
    }

    @Test
    fun googleSignInLogsInAndLoadsTheSiteWithTheSessionToken() = BrandServer(File("stubs/brand-config.json")).use { server ->
        val activity = startApp(server)
        activity.bridge().dispatch("GoogleSignIn", "[\"signIn\"]")
        // Only once the bridge is waiting for the page's values does WebViewData have a deferred
        // to complete.
        idleUntil { activity.googleSignIn.pendingResult != null }
        // fbp is sent as JSON null, which LoginCoroutine treats as absent, and visitorId is given,
        // so no random one is made.
        val page = JSONObject().put("userAgent", "PageAgent").put("fbp", JSONObject.NULL).put("visitorId", "v-1")
        activity.bridge().dispatch("WebViewData", JSONArray().put(page.toString()).toString())

        // The ID token comes from the config's gaClientId and the session from that token, so the
        // loaded URL must carry exactly that session.
        val idToken = ShadowCredentialManager.idTokenFor(activity.brandConfig!!.gaClientId!!)
        val expected = "${server.url}/site/?token=${BrandServer.sessionFor(idToken)}"
        idleUntil { shadowOf(activity.webView).lastLoadedUrl == expected }
    }

    @Test
    fun signInFailuresAreShown() {
        // Cancelled by the user: shown, and told to the page.
        BrandServer(File("stubs/brand-config.json")).use { server ->
            val activity = startApp(server)
            // Cancelling both toasts and reports googleSignInError to the page through evaluated
            // JavaScript.
            ShadowCredentialManager.cancel = true
            activity.bridge().dispatch("GoogleSignIn", "[\"signIn\"]")
            idleUntil { ShadowToast.getTextOfLatestToast() == "Sign-in cancelled" }
            idleUntil { shadowOf(activity.webView).lastEvaluatedJavascript.contains("googleSignInError") }
            ShadowCredentialManager.cancel = false
        }
        // Refused by the login API; the page never answers, so its values time out.
        BrandServer(configFile { it.replace("\"gLoginHost\": \"\${server}\"", "\"gLoginHost\": \"\${server}/gone\"") }).use { server ->
            val activity = startApp(server)
            // The login host was moved to a missing path, so the login call gets HTTP 404.
            activity.bridge().dispatch("GoogleSignIn", "[\"signIn\"]")
            idleUntil { activity.googleSignIn.pendingResult != null }
            // 700 ms of looper time runs past the wait for the page's values; a null page then
            // gives the settings' user agent and a random visitor id.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
            idleUntil { ShadowToast.getTextOfLatestToast() == "Login API HTTP 404" }
        }
        // Tapped before the config came: ignored.
        ShadowToast.reset()
        // The server is closed before use, so the config fetch fails and brandConfig is still null
        // when the tap arrives.
        System.setProperty("kabooklink.configUrl", BrandServer(File("stubs/brand-config.json")).apply { close() }.url)
        val early = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        early.bridge().dispatch("GoogleSignIn", "[\"signIn\"]")
        // The tap is only logged, and no deferred is created.
        assertTrue(ShadowLog.getLogsForTag("GoogleSignInBridge").any { it.msg == "No brand config yet, ignoring sign-in tap" })
        assertNull(early.googleSignIn.pendingResult)
    }

    @Test
    fun loginApiRules() {
        // Reassigned for each case, so one server serves them all.
        var answer: (HttpExchange) -> Unit = {}
        // Port 0 lets the system pick a free loopback port.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/api/auth/glogin") { answer(it) }
        server.start()
        try {
            fun login(appHost: String, status: Int, body: String, authorization: String?): Result<String> {
                answer = { exchange ->
                    authorization?.let { exchange.responseHeaders.add("Authorization", it) }
                    exchange.sendResponseHeaders(status, body.length.toLong())
                    exchange.responseBody.use { it.write(body.toByteArray()) }
                }
                // appHost varies per case, while the login host points at this server.
                val config = BrandConfig(appHost, "http://127.0.0.1:${server.address.port}", "1.0", "", null)
                val data = WebViewData("Agent", null, null, "v-1")
                return runBlocking { LoginApi(LoginDeps(config, OkHttpClient()), data, "id-token")() }
            }
            val success = """{"status":{"statusDesc":"Success"}}"""

            // A non-2xx status fails with its code, even with a success body.
            assertEquals("Login API HTTP 500", login("https://brand.example", 500, success, "Bearer a").exceptionOrNull()?.message)
            // The body must parse as JSON.
            assertEquals("Login API returned non-JSON: <html>", login("https://brand.example", 200, "<html>", "Bearer a").exceptionOrNull()?.message)
            // Any statusDesc other than Success fails with that description.
            assertEquals("Login failed: Denied", login("https://brand.example", 200, """{"status":{"statusDesc":"Denied"}}""", "Bearer a").exceptionOrNull()?.message)
            // A missing Authorization header and an empty one give different errors.
            assertEquals("Authorization header missing on login response", login("https://brand.example", 200, success, null).exceptionOrNull()?.message)
            assertEquals("Empty token in Authorization header", login("https://brand.example", 200, success, "").exceptionOrNull()?.message)
            // The Bearer prefix and trailing spaces are stripped, so "Bearer abc " gives the token
            // abc.
            assertEquals("https://brand.example/?token=abc", login("https://brand.example", 200, success, "Bearer abc ").getOrNull())
            assertEquals("https://brand.example/?ref=1/&token=abc", login("https://brand.example/?ref=1", 200, success, "Bearer abc").getOrNull())
        } finally {
            server.stop(0)
        }
    }
}
