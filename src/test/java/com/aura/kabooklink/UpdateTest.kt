/*
 * Serves a config whose androidVersion is 2.0 and checks the two outcomes. When storage holds the
 * matching APK, its bytes are copied into files/updates and handed to the installer by intent.
 * When it is missing, an update error is toasted and no file is left.
 */
package com.aura.kabooklink

import android.content.Intent
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.BrandServer
import stubs.idleUntil
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    /**
     * Made from the base config file with only the version changed.
     */
    private val newer = configFile { it.replace("\"androidVersion\": \"1.0\"", "\"androidVersion\": \"2.0\"") }

    @Test
    fun newerVersionIsDownloadedAndHandedToTheInstaller() {
        val storage = Files.createTempDirectory("apk").toFile()
        // Byte i holds i truncated to a byte, so any truncation or reordering fails the array
        // comparison.
        val apk = ByteArray(200_000) { it.toByte() }
        // The name joins KABOOKLINK and the new version 2.0, which is the name the download asks
        // storage for.
        File(storage, "KABOOKLINK2.0.apk").writeBytes(apk)
        BrandServer(newer, storage).use { server ->
            val activity = startApp(server)
            val installer = activity.filesDir.resolve("updates/KABOOKLINK.apk")
            var started: Intent? = null
            idleUntil { started = shadowOf(activity).nextStartedActivity; started != null }

            assertArrayEquals(apk, installer.readBytes())
            assertEquals(Intent.ACTION_VIEW, started!!.action)
            assertEquals("application/vnd.android.package-archive", started!!.type)
            // The installer gets a FileProvider content URI, not a file path.
            assertEquals("content://com.aura.kabooklink.fileprovider/updates/KABOOKLINK.apk", started!!.data.toString())
        }
    }

    @Test
    fun missingApkShowsTheUpdateError() = BrandServer(newer, Files.createTempDirectory("apk").toFile()).use { server ->
        val activity = startApp(server)
        idleUntil { ShadowToast.getTextOfLatestToast()?.startsWith("Update failed") == true }
        // With an empty storage directory the download gets HTTP 404, and no partial file remains.
        assertEquals("Update failed (APK download failed: HTTP 404)", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.filesDir.resolve("updates/KABOOKLINK.apk").exists())
    }
}
