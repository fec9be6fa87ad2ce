package app.remoteconfig

data class BrandConfig(
  val appHost: String,
  val gLoginHost: String,
  val androidVersion: String,
  val apkStorageUrl: String,
  val gaClientId: String?
) {
  /** appHost normalized with a trailing slash. */
  fun withTrailingSlash(): String =
    if (appHost.endsWith("/")) appHost else "$appHost/"
}
