/*
 * Downloads an update for the given brand config, then asks the system to open the saved APK. The
 * toast is cancelled on success and on failure.
 */
package app.ui

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.core.content.FileProvider
import app.remoteconfig.BrandConfig
import com.aura.kabooklink.MainActivity
import com.aura.kabooklink.R
import java.io.File
import kotlinx.coroutines.CancellationException

/**
 * Cancellation is rethrown in onFailure so the coroutine still ends as cancelled. Other errors
 * show the update-failed text followed by the exception message.
 */
suspend fun apkInstallCoroutine(activity: MainActivity, brandConfig: BrandConfig, toast: Toast) {
                        // The flow is collected to the end before the file is checked. If no file
                        // exists at updates/KABOOKLINK.apk, nothing is opened.
                        runCatching { activity.updater.downloadUpdate(brandConfig).collect(UpdateFlowCollector) }.onSuccess { toast.cancel()
                                val context: Context = activity.updater.context
                                val f = File(context.filesDir, "updates/KABOOKLINK.apk")
                                            if (f.exists()) {
                                                // The authority must match a FileProvider declared
                                                // as the package name plus ".fileprovider", or
                                                // getUriForFile throws.
                                                val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", f)
                                            // The new-task flag and read-URI permission let the
                                            // installer open the FileProvider URI.
                                            context.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)) } }
                    .onFailure { e -> toast.cancel(); if (e is CancellationException) throw e; activity.showError(activity.getString(R.string.update_failed) + " (${e.message})") }
}
