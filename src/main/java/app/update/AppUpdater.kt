package app.update

import android.content.Context
import app.remoteconfig.BrandConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import okhttp3.OkHttpClient

/** Downloads the app's new APK; the HTTP client is the app's one. */
class AppUpdater(val context: Context, val httpClient: OkHttpClient) {
    fun downloadUpdate(config: BrandConfig): Flow<DownloadProgress> =
        flow { ApkDownloader(this@AppUpdater, config).download(this) }.flowOn(Dispatchers.IO)
}
