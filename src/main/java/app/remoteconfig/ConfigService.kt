/*
 * Fetches the brand config over HTTP on the IO dispatcher and wraps any failure in a Result.
 * fetchConfig builds the URL, requires an HTTP success code and an accepted status object, and
 * parses the 'result' object with ConfigParser. It then stores the raw response text in
 * SharedPreferences and sets cachedConfig, which stays null until a fetch gets that far.
 */
package app.remoteconfig

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import parsing.ConfigParser
import java.util.concurrent.TimeUnit

/**
 * Fetches remote config over HTTP, keeps the last fetched config in memory
 * and persists the raw JSON to SharedPreferences.
 */
class ConfigService(context: Context) {

  private val prefs: SharedPreferences = context.getSharedPreferences(
    "lotus_remote_config", Context.MODE_PRIVATE
  )

  private val httpClient = OkHttpClient.Builder()
    .connectTimeout(5, TimeUnit.SECONDS)
    .readTimeout(5, TimeUnit.SECONDS)
    .build()

  /**
   * Volatile so a config written on the IO thread is visible to readers on other threads.
   */
  @Volatile
  var cachedConfig: BrandConfig? = null

  private fun buildConfigUrl(): String {
    val baseUrl = System.getProperty("kabooklink.configUrl", "https://config-host.example/").trimEnd('/')
    val separator = if (baseUrl.contains("?")) "&" else "?"

    return if (baseUrl.contains("/api/config/app-config")) {
      "$baseUrl${separator}brandName=KABOOKLINK"
    } else {
      "$baseUrl/api/config/app-config?brandName=KABOOKLINK"
    }
  }

  suspend fun fetchConfig(): Result<BrandConfig> = withContext(Dispatchers.IO) {
    runCatching {
      val request = Request.Builder()
        .url(buildConfigUrl())
        .header("Accept", "application/json")
        .build()

      httpClient.newCall(request).execute().use { response ->
        if (!response.isSuccessful) {
          throw IllegalStateException("Config API returned ${response.code}")
        }

        val text = response.body?.string() ?: throw IllegalStateException("Empty config body")
        val root = JSONObject(text)
        val statusCode = root.optJSONObject("status")?.optString("statusCode")
        // A missing status object passes; otherwise statusCode must be exactly "0", so a status
        // without a code (optString gives "") fails.
        if (statusCode != null && statusCode != "0") {
          throw IllegalStateException("Config API returned status $statusCode")
        }

        val result = root.optJSONObject("result") ?: throw IllegalStateException("Config response missing 'result'")
        val config = ConfigParser.parse(result)

        // Persist raw JSON
        prefs.edit().putString("raw_json", text).apply()

        cachedConfig = config
        config
      }
    }
  }
}
