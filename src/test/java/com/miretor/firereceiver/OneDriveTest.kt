/*
 * Tests the OneDrive screens and the update check against CloudStandIn. browse serves a tree with
 * two subfolders, signs in to Microsoft and opens the list. The update test rewrites files in
 * update-folder between checks and reads the latest toast each time. It then checks the downloaded
 * APK and the install intent.
 */
package com.miretor.firereceiver

import android.content.Intent
import com.miretor.firereceiver.stubs.CloudStandIn
import com.miretor.firereceiver.stubs.Host
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Browse OneDrive, play, view a photo, preview a presentation, check for an update. */
@RunWith(RobolectricTestRunner::class)
class OneDriveTest {
    private val host = Host().launch()

    /**
     * listDownloadUrls is a shared static flag, so it is reset after every test.
     */
    @After fun restoreListing() { CloudStandIn.listDownloadUrls = true }

    private fun browse() {
        // The top listing shows neither notes.txt nor the files inside the subfolders.
        Cloud.serve("b.mp4" to byteArrayOf(1), "a.png" to Cloud.png, "Talk.pptx" to Cloud.pptx("Hi"),
            "notes.txt" to byteArrayOf(2), "Zoo/lion.mp4" to byteArrayOf(3), "Art/x.png" to Cloud.png)
        Cloud.signIn("microsoft")
        host.step("click:oneDriveOptionButton")
        host.waitUntil { host.screen().contains("item(s)") }
    }

    @Test
    fun foldersFirstThenFilesAndBackGoesUp() {
        browse()
        // Folders come first, then files, each group sorted by name.
        assertTrue(host.screen(), host.screen().contains("  5 item(s)\n  row 0: 📁 Art | Folder\n  row 1: 📁 Zoo | Folder\n" +
            "  row 2: a.png | Photo\n  row 3: b.mp4 | Video\n  row 4: Talk.pptx | PowerPoint presentation\n"))
        host.step("row:1")
        // The header shows the folder path, and Back returns to the root listing.
        assertTrue(host.screen(), host.screen().contains("  OneDrive / Zoo\n  1 item(s)\n  row 0: lion.mp4 | Video\n"))
        host.step("key:BACK")
        assertTrue(host.screen(), host.screen().contains("  OneDrive\n  5 item(s)\n"))
    }

    @Test
    fun filesOpenInTheirViewers() {
        // With download URLs left out of the listing, the video still opens through a
        // graph.microsoft.com dl link.
        CloudStandIn.listDownloadUrls = false
        browse()
        host.step("row:3")
        assertTrue(host.top is PlayerActivity)
        assertTrue(host.screen(), host.screen().contains("(video https://graph.microsoft.com/dl/Yi5tcDQ)"))
        host.step("key:BACK")
        host.step("row:2")
        assertTrue(host.waitUntil { host.screen().contains("(image 96x96)") })
        host.step("key:BACK")
        host.step("row:4")
        // A presentation opens as a web page on a graph.microsoft.com preview link.
        assertTrue(host.screen(), host.screen().contains("(web page https://graph.microsoft.com/preview/VGFsay5wcHR4)"))
    }

    private fun checkForUpdate(): String {
        val shown = ShadowToast.shownToastCount()
        host.step("click:checkUpdateButton")
        // Waits for two new toasts: the Checking for updates… one and the outcome.
        host.waitUntil { ShadowToast.shownToastCount() > shown + 1 }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun updateCheckOutcomes() {
        // Before sign-in, the check is refused at once.
        assertEquals("Sign in to OneDrive first to check for updates", checkForUpdate())
        Cloud.signIn("microsoft")
        val folder = Cloud.serve("update-folder/miretor-version.json" to """{"versionCode": 4}""".toByteArray())
        // A version file with no APK beside it counts as no update files.
        assertEquals("No update files found in your OneDrive", checkForUpdate())
        val apk = byteArrayOf(0x50, 0x4b, 9)
        File(folder, "update-folder/miretor-latest.apk").writeBytes(apk)
        // With versionCode 4 the check finds no newer version, so nothing is downloaded.
        assertEquals("Already on the latest version", checkForUpdate())
        File(folder, "update-folder/miretor-version.json").writeText("version five")
        // Unparseable JSON fails the check, and the message names the file.
        assertEquals("Update check failed: miretor-version.json isn't valid JSON", checkForUpdate())

        File(folder, "update-folder/miretor-version.json").writeText("""{"versionCode": 5}""")
        // versionCode 5 starts the download and the install.
        assertEquals("Update found — starting install…", checkForUpdate())
        val app = RuntimeEnvironment.getApplication()
        assertArrayEquals(apk, File(app.cacheDir, "update.apk").readBytes())
        val install = host.systemIntents.single()
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The APK is saved as update.apk in the cache and handed over through the app's file
        // provider content URI, which the content resolver can read.
        assertEquals("content://com.miretor.firereceiver.fileprovider/updates/update.apk", install.data.toString())
        assertArrayEquals(apk, app.contentResolver.openInputStream(install.data!!)!!.use { it.readBytes() })
    }
}
