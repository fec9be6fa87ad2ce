/*
 * Reads and validates an image from a content Uri. It is a plain blocking function, which is why
 * the caller wraps it in the IO dispatcher. The MIME type must start with "image/" and the file
 * extension must be in UploadHandler.ALLOWED_EXTENSIONS. The contents may not exceed the size cap.
 * Each rejection posts a message through HostRunnable to the UI thread and returns null. A stream
 * that cannot be opened returns null with no message.
 */
package upload

import android.net.Uri
import android.provider.OpenableColumns
import android.util.Base64
import android.webkit.MimeTypeMap
import java.io.ByteArrayOutputStream
import java.util.Locale

class ReadImageCoroutine(
    private val host: UploadHandler,
    private val uri: Uri,
) {
    fun invokeSuspend(): ProcessedFile? {
        val activity = host.activity

        val contentResolver = activity.contentResolver
        val baseMimeType = contentResolver.getType(uri) ?: MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()).lowercase(Locale.ROOT))
            ?: "image/*"

        if (!baseMimeType.startsWith("image/")) {
            activity.runOnUiThread(
                HostRunnable(
                    host,
                    "Only image files are allowed (JPG, PNG, GIF, WEBP)",
                    1,
                ),
            )
            return null
        }

        // runCatching turns a failing query into the generated name, as a null cursor or a missing
        // column does. An example generated name is "upload_<millis>.png".
        val resolvedName = runCatching {
            contentResolver.query(uri, null, null, null, null).use { cursor ->
                val displayNameIndex = cursor?.getColumnIndex(OpenableColumns.DISPLAY_NAME) ?: -1
                if (displayNameIndex >= 0) cursor?.takeIf { it.moveToFirst() }
                    ?.getString(displayNameIndex)
                else
                    null
            }
        }.getOrNull() ?: "upload_${System.currentTimeMillis()}.${
            MimeTypeMap.getSingleton().getExtensionFromMimeType(baseMimeType) ?: "jpg"
        }"

        // "Photo.JPG" gives "jpg". A name without a dot gives "", which falls back to the MIME
        // type's extension and then to "jpg".
        val fileExtension = resolvedName.substringAfterLast('.', "").lowercase(Locale.ROOT).takeIf { it.isNotBlank() }
            ?: MimeTypeMap.getSingleton().getExtensionFromMimeType(baseMimeType)
            ?: "jpg"

        val dotExtension = ".$fileExtension"
        // The allowed set stores extensions with a leading dot, so the dot is added before the
        // lookup.
        if (dotExtension !in UploadHandler.ALLOWED_EXTENSIONS) {
            activity.runOnUiThread(
                HostRunnable(
                    host,
                    "Only image files are allowed (JPG, PNG, GIF, WEBP)",
                    1,
                ),
            )
            return null
        }

        val bytes = contentResolver.openInputStream(uri)?.use { input ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(32_768)
            var totalBytesRead = 0
            while (true) {
                val bytesRead = input.read(buffer)
                if (bytesRead == -1) break
                totalBytesRead += bytesRead
                // 5_242_880 is 5 × 1024 × 1024. A file of exactly that size passes, and one byte
                // more fails. The check runs before the write, so no over-limit data is kept, and
                // the early return still closes the stream through use.
                if (totalBytesRead > 5_242_880L) {
                    activity.runOnUiThread(
                        HostRunnable(
                            host,
                            "File size must be less than 5MB",
                            1,
                        ),
                    )
                    return null
                }
                output.write(buffer, 0, bytesRead)
            }
            output.toByteArray()
        } ?: return null

        // NO_WRAP keeps the Base64 on one line, so it can be quoted as a single script string.
        return ProcessedFile(
            fileName = resolvedName,
            mimeType = baseMimeType,
            base64 = Base64.encodeToString(bytes, Base64.NO_WRAP),
        )
    }
}
