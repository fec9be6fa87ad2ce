/*
 * Runs one of three activity tasks picked by kind: it opens a chooser for an image, starts sign-in
 * or hides the loading overlay.
 */
package app.ui

import android.content.Intent
import android.util.Log
import android.view.View
import app.login.LoginCoroutine
import com.aura.kabooklink.MainActivity
import kotlinx.coroutines.launch

class ActivityTask(val activity: MainActivity, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> { val picker = activity.filePicker
                    val intent = Intent(Intent.ACTION_GET_CONTENT)
                    intent.addCategory(Intent.CATEGORY_OPENABLE)
                    intent.setType("image/*")
                    // A failure to launch the chooser is logged, not thrown, so the caller keeps
                    // running.
                    runCatching { picker.launcher.launch(Intent.createChooser(intent, "Select image")) }
                        .onFailure { m -> Log.e("FilePickerBridge", "Failed to launch picker", m) } }
            1 -> { val br = activity.googleSignIn
                    val provider = br.bridgeScope
                    val config = (provider.context as MainActivity).brandConfig
                    // A tap before the brand config has loaded is only logged, because sign-in
                    // needs the config.
                    if (config == null) {
                        Log.w("GoogleSignInBridge", "No brand config yet, ignoring sign-in tap")
                    } else {
                        // The client id is trimmed, and a missing or blank one is replaced by the
                        // fixed value below. LoginCoroutine then runs in the bridge's scope with
                        // that id and the config.
                        var webClientId = (provider.context as MainActivity).brandConfig?.gaClientId?.trim() ?: ""
                        if (webClientId.isBlank()) webClientId = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com"
                        if (webClientId.isBlank()) br.onError("Google Sign-In not configured (missing web client id)")
                        else br.scope.launch(block = LoginCoroutine(br, webClientId, config))
                    } }
            else -> activity.loadingOverlay.setVisibility(View.GONE)
        }
    }
}
