package upload

import android.widget.Toast

/** Kind 0 runs the text as a script on the WebView, kind 1 shows it as a toast. */
class HostRunnable(val host: UploadHandler, val text: String, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> host.webView.evaluateJavascript(text, null)
            else -> Toast.makeText(host.activity, text, Toast.LENGTH_SHORT).show()
        }
    }
}
