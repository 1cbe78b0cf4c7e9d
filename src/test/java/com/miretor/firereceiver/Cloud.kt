/*
 * Builds test content for CloudStandIn and completes a device-code sign-in directly through
 * OAuthManager, so tests can start signed in.
 */
package com.miretor.firereceiver

import com.miretor.firereceiver.stubs.CloudStandIn
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Test data for the cloud stand-in, and a finished device-code sign-in. */
object Cloud {
    /**
     * The path is relative to the test's working directory.
     */
    val png: ByteArray = File("src/main/res/drawable/ic_launcher.png").readBytes()

    /** A .pptx holding just its slides' text. */
    fun pptx(vararg slides: String): ByteArray = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { zip ->
            slides.forEachIndexed { i, text ->
                zip.putNextEntry(ZipEntry("ppt/slides/slide${i + 1}.xml"))
                // Only slide entries are written, one per argument and numbered from 1, each
                // holding its text in one a:t element.
                zip.write("<p:sld><a:t>$text</a:t></p:sld>".toByteArray())
            }
        }
    }.toByteArray()

    /** Serves a new folder holding [files] (path to bytes). */
    fun serve(vararg files: Pair<String, ByteArray>): File {
        // Each call makes a fresh temporary folder and points CloudStandIn at it, replacing what
        // earlier calls served; nested paths get their parent folders created.
        val folder = Files.createTempDirectory("cloud").toFile()
        files.forEach { (path, bytes) -> File(folder, path).apply { parentFile.mkdirs() }.writeBytes(bytes) }
        CloudStandIn.folder = folder
        return folder
    }

    fun signIn(provider: String) {
        val app = RuntimeEnvironment.getApplication()
        val config = if (provider == "google") OAuthManager.googleConfig(app) else OAuthManager.microsoftConfig(app)
        val code = OAuthManager.requestDeviceCode(config)!!
        // Polls with no pause until pollForTokens returns null, which means the tokens were saved.
        while (OAuthManager.pollForTokens(app, config, code.deviceCode) != null) Unit
    }
}
