/*
 * Logs each download progress value as a whole percentage and a byte count.
 */
package app.ui

import android.util.Log
import app.update.DownloadProgress
import kotlinx.coroutines.flow.FlowCollector

object UpdateFlowCollector : FlowCollector<DownloadProgress> {
    override suspend fun emit(value: DownloadProgress) {
        // Multiplying before dividing keeps precision: 150 of 200 bytes gives 75%.
        Log.i("Updater", "Downloaded ${value.downloadedBytes * 100 / value.totalBytes}% (${value.downloadedBytes} bytes)")
    }
}
