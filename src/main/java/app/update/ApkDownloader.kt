package app.update

import G2.e_2
import K2.c_2
import P2.s_2
import T2.i_2
import app.remoteconfig.AppConfig
import com.aura.kabooklink.MainActivity
import login.LoginApi
import java.io.File

class ApkDownloader(
    private val loginApi: LoginApi,
    private val appConfig: AppConfig,
) {
    suspend fun download(collector: c_2) {
        val cleanUrl = e_2.A0(appConfig.apkStorageUrl, '/')
        val url = "$cleanUrl/KABOOKLINK${appConfig.androidVersion}.apk"
        val requestBuilder = E.e_2()
        requestBuilder.u(url)
        val request = requestBuilder.g()
        val client = loginApi.httpClient as s_2

        val response = i_2(client, request).c()
        response.use {
            if (it.f !in 200..299) {
                throw IllegalStateException("APK download failed: HTTP ${it.f}")
            }

            val body = it.i ?: throw IllegalStateException("Empty APK body")
            val totalBytes = body.a().coerceAtLeast(1L)
            var downloadedBytes = 0L
            var lastUpdateAt = 0L

            val activity = loginApi.activity as MainActivity
            val file = File(activity.filesDir, "updates/KABOOKLINK.apk")
            file.parentFile?.mkdirs()

            file.outputStream().use { output ->
                body.b().m().use { input ->
                    val buffer = ByteArray(128.times(512))
                    while (true) {
                        val read = input.read(buffer)
                        if (read == -1) {
                            break
                        }

                        output.write(buffer, 0, read)
                        downloadedBytes += read
                        val now = System.currentTimeMillis()
                        // Throttle progress updates, but always report completion
                        if (
                            now - lastUpdateAt > 100L ||
                            downloadedBytes == totalBytes
                        ) {
                            collector.a(
                                DownloadProgress(
                                    downloadedBytes = downloadedBytes,
                                    totalBytes = totalBytes,
                                ),
                            )
                            lastUpdateAt = now
                        }
                    }
                    collector.a(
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
