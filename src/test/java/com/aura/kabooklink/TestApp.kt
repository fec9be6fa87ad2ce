package com.aura.kabooklink

import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.BrandServer
import stubs.idleUntil
import java.io.File

/** A config file made from the stand-in's, changed by edit. */
fun configFile(edit: (String) -> String = { it }): File = File.createTempFile("brand-config", ".json").apply {
    deleteOnExit()
    writeText(edit(File("stubs/brand-config.json").readText()))
}

/** Starts the app against the stand-in brand server, as Android would, until its config is in. */
fun startApp(server: BrandServer): MainActivity {
    System.setProperty("kabooklink.configUrl", server.url)
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    idleUntil { activity.brandConfig != null }
    return activity
}

/** Runs job on the app started against a stand-in brand server serving config. */
fun <T> withApp(config: File = File("stubs/brand-config.json"), job: (MainActivity) -> T): T =
    BrandServer(config).use { job(startApp(it)) }

/** What the page calls: window.AndroidBridge, as the WebView holds it. */
fun MainActivity.bridge() = shadowOf(webView).getJavascriptInterface("AndroidBridge") as MainActivity.AndroidBridge
