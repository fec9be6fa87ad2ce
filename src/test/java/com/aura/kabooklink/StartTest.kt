/*
 * Checks the start path. A reachable config loads the site with a trailing slash and keeps the
 * overlay up. An unreachable one toasts the error, hides the overlay, leaves brandConfig null and
 * loads nothing.
 */
package com.aura.kabooklink

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.BrandServer
import stubs.idleUntil
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startFetchesTheConfigAndLoadsTheSite() {
        BrandServer(File("stubs/brand-config.json")).use { server ->
            val activity = startApp(server)

            assertEquals("${server.url}/site", activity.brandConfig!!.appHost)
            assertEquals("${server.url}/site/", shadowOf(activity.webView).lastLoadedUrl)
            // The overlay stays until the page finishes.
            assertEquals(View.VISIBLE, activity.loadingOverlay.visibility)
        }
    }

    @Test
    fun configFailureShowsTheErrorAndHidesTheOverlay() {
        // Closing the server first gives a URL that refuses connections.
        val closed = BrandServer(File("stubs/brand-config.json")).apply { close() }
        System.setProperty("kabooklink.configUrl", closed.url)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The fetch runs asynchronously, so the test waits for the error toast before asserting.
        idleUntil { ShadowToast.getLatestToast() != null }

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Could not load config"))
        assertEquals(View.GONE, activity.loadingOverlay.visibility)
        assertNull(activity.brandConfig)
        assertNull(shadowOf(activity.webView).lastLoadedUrl)
    }
}
