package callbacks

import android.app.Activity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import upload.InjectFileCoroutine
import upload.UploadHandler

/** Takes the picker's result; a cancelled pick or one without a Uri does nothing. */
class ResultCallback(val handler: UploadHandler, val kind: Int) : ActivityResultCallback<ActivityResult> {
    override fun onActivityResult(result: ActivityResult) {
        val uri = result.data?.data
        if (result.resultCode != Activity.RESULT_OK || uri == null) return
        handler.activity.lifecycleScope.launch { InjectFileCoroutine(handler, uri).invokeSuspend() }
    }
}
