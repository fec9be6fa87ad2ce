/*
 * Serves picked images to the app under Robolectric through a test content provider, then checks
 * the app's upload path end to end. `ImageProvider.pick` registers bytes, a display name and a
 * MIME type under a path and returns the matching content URI. The tests then either send that URI
 * back as the picker result or hand it straight to `ReadImageCoroutine`. `registerProvider` must
 * run before each test so that URIs with the `images.test` authority resolve to `ImageProvider`.
 */
package com.aura.kabooklink

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.idleUntil
import upload.ReadImageCoroutine
import java.io.File

/** Serves the picked files: content://images.test/<name>, with display name and MIME type. */
class ImageProvider : ContentProvider() {
    /**
     * A null `displayName` makes `query` return no cursor, so the reader has no name to use.
     */
    class Picked(val displayName: String?, val mimeType: String, val bytes: ByteArray)

    override fun onCreate() = true
    /**
     * Paths that were never picked give a null type.
     */
    override fun getType(uri: Uri) = files[uri.path]?.mimeType
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?) =
        files[uri.path]?.displayName?.let { MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(it)) } }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // A temp copy is needed because `ParcelFileDescriptor.open` takes a real file; an
        // unregistered path makes `getValue` throw.
        val file = File.createTempFile("picked", null).apply { deleteOnExit(); writeBytes(files.getValue(uri.path!!).bytes) }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0

    companion object {
        /**
         * Keyed by URI path and shared by every test; it is never cleared, and picking a path
         * again overwrites its entry.
         */
        val files = mutableMapOf<String, Picked>()

        fun pick(path: String, picked: Picked): Uri = Uri.parse("content://images.test$path").also { files[path] = picked }
    }
}

@RunWith(RobolectricTestRunner::class)
class UploadTest {
    @Before
    fun registerProvider() {
        Robolectric.setupContentProvider(ImageProvider::class.java, "images.test")
    }

    @Test
    fun pickedImageIsPutIntoThePageFileInput() = withApp { activity ->
        val bytes = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 1, 2, 3)
        val uri = ImageProvider.pick("/photo.png", ImageProvider.Picked("holiday photo.png", "image/png", bytes))

        // Asks the page bridge to open the picker; the activity is expected to start a chooser
        // that wraps the real `GET_CONTENT` intent.
        activity.bridge().dispatch("FilePickerChannel", "[\"openPicker\"]")
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        val picker = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        assertEquals("image/*", picker.type)

        // Delivers the picked URI as if the user chose it in the chooser.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(uri))
        // Evaluation finishes asynchronously, so the looper runs until the injected script
        // mentions the display name.
        idleUntil { shadowOf(activity.webView).lastEvaluatedJavascript?.contains("holiday photo.png") == true }
        val script = shadowOf(activity.webView).lastEvaluatedJavascript
        // The bytes must appear Base64-encoded without line breaks inside `atob`, so the page can
        // rebuild the file.
        assertTrue(script.contains("atob(\"${Base64.encodeToString(bytes, Base64.NO_WRAP)}\")"))
        assertTrue(script, script.contains("{ type: ${JSONObject.quote("image/png")} }"))
    }

    @Test
    fun readImageRefusesNonImagesOtherExtensionsAndLargeFiles() = withApp { activity ->
        fun read(path: String, picked: ImageProvider.Picked) =
            ReadImageCoroutine(activity.filePicker, ImageProvider.pick(path, picked)).invokeSuspend()

        assertNull(read("/notes.txt", ImageProvider.Picked("notes.txt", "text/plain", byteArrayOf(1))))
        assertEquals("Only image files are allowed (JPG, PNG, GIF, WEBP)", ShadowToast.getTextOfLatestToast())
        // Clearing the toast means the next identical message must come from the next read.
        ShadowToast.reset()
        // An image MIME type alone is not enough; BMP is outside the allowed list.
        assertNull(read("/scan.bmp", ImageProvider.Picked("scan.bmp", "image/bmp", byteArrayOf(1))))
        assertEquals("Only image files are allowed (JPG, PNG, GIF, WEBP)", ShadowToast.getTextOfLatestToast())
        // 5 * 1024 * 1024 + 1 = 5,242,881 bytes, one byte over the limit.
        assertNull(read("/big.jpg", ImageProvider.Picked("big.jpg", "image/jpeg", ByteArray(5 * 1024 * 1024 + 1))))
        assertEquals("File size must be less than 5MB", ShadowToast.getTextOfLatestToast())

        // Exactly 5,242,880 bytes passes, and with no display name the reader must make a name
        // such as upload_<digits>.png.
        val unnamed = read("/unnamed", ImageProvider.Picked(null, "image/png", ByteArray(5 * 1024 * 1024)))!!
        assertTrue(unnamed.fileName, Regex("upload_\\d+\\.(png|jpg)").matches(unnamed.fileName))
        assertEquals("image/png", unnamed.mimeType)
    }
}
