/*
 * Puts a user-chosen image into the page shown in the WebView. First it reads and validates the
 * image through ReadImageCoroutine on the IO dispatcher. A null result ends the work at once,
 * because that step has already reported any rejection itself. It then builds a script that
 * decodes the Base64 into a File, places it in the page's last file input, and fires change and
 * input events. The script is posted to the WebView inside a HostRunnable.
 */
package upload

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class InjectFileCoroutine(
    private val host: UploadHandler,
    private val uri: Uri,
) {
    suspend fun invokeSuspend() {
        val processedFile = withContext(Dispatchers.IO) { ReadImageCoroutine(host =
            host, uri = uri, ).invokeSuspend() } ?: return

        // JSONObject.quote returns each value as a quoted, escaped string literal, which is why
        // the template inserts them without surrounding quotes.
        val encodedBase64 = JSONObject.quote(processedFile.base64)
        val encodedMimeType = JSONObject.quote(processedFile.mimeType)
        val encodedFileName = JSONObject.quote(processedFile.fileName)
        val script = """
            (function() {
              const inputs = document.querySelectorAll('input[type="file"]');
              console.log('Found file inputs:', inputs.length);
              const lastInput = inputs[inputs.length - 1];
              if (!lastInput) { console.error('No file input found'); return; }
              try {
                const byteCharacters = atob($encodedBase64);
                const byteNumbers = new Array(byteCharacters.length);
                for (let i = 0; i < byteCharacters.length; i++) {
                  byteNumbers[i] = byteCharacters.charCodeAt(i);
                }
                const byteArray = new Uint8Array(byteNumbers);
                const blob = new Blob([byteArray], { type: $encodedMimeType });
                const fileObj = new File([blob], $encodedFileName, { type: $encodedMimeType });
                const dt = new DataTransfer();
                dt.items.add(fileObj);
                lastInput.files = dt.files;
                lastInput.dispatchEvent(new Event('change', { bubbles: true }));
                lastInput.dispatchEvent(new Event('input',  { bubbles: true }));
              } catch (e) {
                console.error('Error updating file input:', e);
              }
            })();
        """.trimIndent()

        // View.post queues the runnable on the WebView's UI thread, since this coroutine may still
        // be running on another thread after withContext returns.
        host.webView.post(HostRunnable(host, script, 0))
    }
}
