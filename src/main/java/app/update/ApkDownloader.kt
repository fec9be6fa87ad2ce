/*
 * Downloads the update APK from a URL built from the brand config and streams it into app-private
 * storage, emitting DownloadProgress to the caller's collector as bytes arrive. The OkHttp call
 * uses blocking execute(), and the read loop also blocks, so the calling thread waits for the
 * whole transfer.
 */
package app.update

import app.remoteconfig.BrandConfig
import kotlinx.coroutines.flow.FlowCollector
import okhttp3.Request
import java.io.File

class ApkDownloader(
    private val updater: AppUpdater,
    private val appConfig: BrandConfig,
) {
    suspend fun download(collector: FlowCollector<DownloadProgress>) {
        // Trailing slashes are stripped so the join below yields exactly one separator, e.g.
        // "base//" becomes "base" and then "base/KABOOKLINK…apk".
        val cleanUrl = appConfig.apkStorageUrl.trimEnd('/')
        val url = "$cleanUrl/KABOOKLINK${appConfig.androidVersion}.apk"
        val requestBuilder = Request.Builder()
        requestBuilder.url(url)
        val request = requestBuilder.build()
        val client = updater.httpClient

        val response = client.newCall(request).execute()
        response.use {
            // Any non-2xx status throws before a file is touched; response.use still closes the
            // response on this path.
            if (it.code !in 200..299) {
                throw IllegalStateException("APK download failed: HTTP ${it.code}")
            }

            val body = it.body ?: throw IllegalStateException("Empty APK body")
            // contentLength() is -1 when the server sends no length, so the floor of 1 keeps
            // totalBytes positive for consumers computing a ratio.
            val totalBytes = body.contentLength().coerceAtLeast(1L)
            var downloadedBytes = 0L
            var lastUpdateAt = 0L

            val context = updater.context
            // The fixed name means each download truncates and overwrites the previous APK.
            val file = File(context.filesDir, "updates/KABOOKLINK.apk")
            file.parentFile?.mkdirs()

            file.outputStream().use { output ->
                body.source().inputStream().use { input ->
                    val buffer = ByteArray(128 * 512)
                    while (true) {
                        val read = input.read(buffer)
                        if (read == -1) {
                            break
                        }

                        output.write(buffer, 0, read)
                        downloadedBytes += read
                        // lastUpdateAt starts at 0, so the first chunk always emits; afterwards
                        // emits are spaced more than 100 ms apart.
                        val now = System.currentTimeMillis()
                        // Throttle progress updates, but always report completion
                        if (
                            now - lastUpdateAt > 100L ||
                            downloadedBytes == totalBytes
                        ) {
                            collector.emit(
                                DownloadProgress(
                                    downloadedBytes = downloadedBytes,
                                    totalBytes = totalBytes,
                                ),
                            )
                            lastUpdateAt = now
                        }
                    }
                    // Reports the final count even when the last chunk fell inside the throttle
                    // window, so completion may be emitted twice.
                    collector.emit(
                        DownloadProgress(
                            downloadedBytes = downloadedBytes,
                            totalBytes = totalBytes,
                        ),
                    )
                }
            }
        }
    }
}
