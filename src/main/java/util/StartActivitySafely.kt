package util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.Toast

/** Opens the Uri in another app; when none handles it, shows the message if there is one. */
fun startActivitySafely(activity: Activity, uri: Uri, message: String?) {
    try {
        activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
    } catch (e: ActivityNotFoundException) {
        Log.w("MainActivity", "No app for $uri")
        if (message != null) Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
    }
}
