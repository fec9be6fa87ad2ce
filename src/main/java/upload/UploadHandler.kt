/*
 * Holds the activity and WebView that the upload steps share, and the set of image extensions they
 * accept. It registers an activity-result launcher whose results go to a ResultCallback built with
 * this handler and 11.
 */
package upload

import android.webkit.WebView
import androidx.activity.result.contract.ActivityResultContracts
import callbacks.ResultCallback
import com.aura.kabooklink.MainActivity

class UploadHandler(
    val activity: MainActivity,
    val webView: WebView,
) {
    companion object {
        val ALLOWED_EXTENSIONS = setOf(".jpg", ".jpeg", ".png", ".gif", ".webp")
    }

    /**
     * registerForActivityResult must be called before the activity reaches STARTED, so this
     * handler has to be constructed early in the activity's lifecycle.
     */
    val launcher = activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ResultCallback(this, 11))
}
