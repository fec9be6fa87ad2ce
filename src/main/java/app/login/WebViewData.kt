/*
 * Page-derived values sent with the login request; fbp and fbc may be null.
 */
package app.login

data class WebViewData(
    val userAgent: String,
    val fbp: String?,
    val fbc: String?,
    val visitorId: String,
)
