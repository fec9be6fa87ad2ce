/*
 * Turns the remote config JSON into a BrandConfig.
 */
package parsing

import app.remoteconfig.BrandConfig
import org.json.JSONObject

object ConfigParser {
  /**
   * Four fields are required, and getString throws JSONException if one is absent; only gaClientId
   * may be missing or JSON null.
   */
  fun parse(json: JSONObject): BrandConfig = BrandConfig(
    appHost = json.getString("appHost"),
    gLoginHost = json.getString("gLoginHost"),
    androidVersion = json.getString("androidVersion"),
    apkStorageUrl = json.getString("apkStorageUrl"),
    gaClientId = if (json.isNull("gaClientId")) null else json.getString("gaClientId"),
  )
}
