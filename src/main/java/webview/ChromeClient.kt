/*
 * Bridges WebView chrome events to the activity: progress goes to a callback, permission requests
 * are decided on the UI thread, and one fullscreen custom view at a time is tracked from show
 * until hide.
 */
package webview

import android.os.Build
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebView
import app.ui.ActivityActions
import app.ui.FullscreenEnterCallback
import com.aura.kabooklink.MainActivity

class ChromeClient(val onProgress: (Int) -> Unit, val activity: MainActivity, val onShowCustom:FullscreenEnterCallback, val onHideCustom: ActivityActions): WebChromeClient() {
    var customView: View? = null
    var customViewCallback: CustomViewCallback? = null
    override fun onProgressChanged(view: WebView, newProgress: Int) { onProgress.invoke(newProgress) }

    /**
     * On API below 23, or if reading the resources throws, the request is denied.
     */
    override fun onPermissionRequest(req: PermissionRequest) {
        // Grant the request only when it asks for camera capture alone
        activity.runOnUiThread{val p= arrayOf( PermissionRequest.RESOURCE_VIDEO_CAPTURE ); if (Build.VERSION.SDK_INT>=23){try{val resources=req.resources;val allOk=resources.all{it in p}; if(allOk) req.grant(resources) else req.deny()}catch(e:Throwable){req.deny()}}else req.deny() }
    }
    // Fullscreen hooks
    override fun onShowCustomView(view: View, callback: CustomViewCallback) {
        // A second show while one view is active is refused at once through the new view's own
        // callback.
        if (customView != null) { callback.onCustomViewHidden(); return }
        customView = view; customViewCallback = callback
        onShowCustom.invoke(view)
    }

    override fun onHideCustomView() {
        // Ignored when nothing is shown, so the host and the WebView are told of a hide only once.
        if (customView == null) return
        onHideCustom.invoke()

        customViewCallback?.onCustomViewHidden()
        customView = null
        customViewCallback = null
    }

}
