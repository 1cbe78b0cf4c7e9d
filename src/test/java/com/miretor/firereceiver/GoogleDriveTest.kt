/*
 * Tests the Google Drive screens against CloudStandIn. openDrive serves a folder, signs in and
 * opens the list. Each test then opens a row with open and reads the screen text.
 * CloudStandIn.calls records the requests made, and the presentation test checks their order.
 */
package com.miretor.firereceiver

import android.view.SurfaceView
import com.miretor.firereceiver.stubs.CloudStandIn
import com.miretor.firereceiver.stubs.Host
import com.miretor.firereceiver.stubs.ShadowStreamingPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File

/** Browse Google Drive, play a video, view a photo, view a presentation. */
@RunWith(RobolectricTestRunner::class)
class GoogleDriveTest {
    private val host = Host().launch()
    private lateinit var folder: File
    /**
     * Read when the test instance is built, so later filters see only the requests this test made.
     */
    private val callsBefore = CloudStandIn.calls.size

    @Before
    fun openDrive() {
        // notes.txt is served, but the list shows only the other four files.
        folder = Cloud.serve("photo.png" to Cloud.png, "clip.mp4" to byteArrayOf(1), "notes.txt" to byteArrayOf(2),
            "Deck.pptx" to Cloud.pptx("Intro", "Next"), "Plan.gslides" to "One\n\nTwo\n\nThree".toByteArray())
        Cloud.signIn("google")
        host.step("click:googleDriveOptionButton")
        // Row 3 is the last of the four rows, so its appearance means the listing is complete.
        host.waitUntil { host.screen().contains("row 3") }
    }

    private fun open(row: Int) {
        host.step("row:$row")
        // Waits until the … loading text is gone from the screen.
        host.waitUntil { !host.screen().contains("…") }
    }

    @Test
    fun listShowsMediaByNameWithReadableTypes() {
        // Rows are sorted by name without regard to case: clip, Deck, photo, Plan.
        assertTrue(host.screen(), host.screen().endsWith("  4 file(s) — pick one to play\n" +
            "  row 0: clip.mp4 | Video\n  row 1: Deck.pptx | PowerPoint presentation\n" +
            "  row 2: photo.png | Photo\n  row 3: Plan.gslides | Google Slides\n  MireTor Receiver\n"))
    }

    @Test
    fun videoStreamsWithBearerHeader() {
        open(0)
        assertTrue(host.top is DrivePlayerActivity)
        val player = ShadowStreamingPlayer.last!!
        val token = TokenStore.accessToken(RuntimeEnvironment.getApplication(), "google")
        // The access token saved by Cloud.signIn is the only request header sent.
        assertEquals(mapOf("Authorization" to "Bearer $token"), player.headers)
        assertTrue(player.sourceUri.toString().matches(Regex("https://www.googleapis.com/drive/v3/files/[^/]+\\?alt=media")))
        assertEquals(ShadowMediaPlayer.State.STARTED, player.state)

        // Leaving the app and coming back makes the surface again.
        val holder = shadowOf(host.top.findViewById<SurfaceView>(R.id.driveSurfaceView)).fakeSurfaceHolder
        // Calling surfaceCreated again, as happens when the app returns to the front, must end the
        // old player and start a new one.
        holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
        host.waitUntil { ShadowStreamingPlayer.last !== player }
        assertEquals(ShadowMediaPlayer.State.END, player.state)
        assertEquals(ShadowMediaPlayer.State.STARTED, ShadowStreamingPlayer.last!!.state)
    }

    @Test
    fun photoShowsOrSaysItCouldNotLoad() {
        open(2)
        // The served PNG decodes at 96 by 96 pixels.
        assertTrue(host.screen(), host.screen().contains("(image 96x96)"))
        host.step("key:BACK")
        // With the file gone the download fails, and the viewer says so.
        File(folder, "photo.png").delete()
        open(2)
        assertTrue(host.screen(), host.screen().contains("Couldn't load photo"))
    }

    @Test
    fun presentationsAreExportedAndPaged() {
        open(1)
        assertTrue(host.screen(), host.screen().contains("  1 / 2\n"))
        // Copy ids vary, so they are folded to files/copy before comparing.
        val calls = CloudStandIn.calls.drop(callsBefore).filter { "/files/" in it }.map { it.replace(Regex("files/copy-[^/]+"), "files/copy") }
        // A .pptx is copied, the copy is exported, and then the copy is deleted.
        assertEquals(listOf("POST www.googleapis.com/drive/v3/files/RGVjay5wcHR4/copy", "GET www.googleapis.com/drive/v3/files/copy/export", "DELETE www.googleapis.com/drive/v3/files/copy"), calls)
        host.step("key:DPAD_RIGHT")
        // The second right press stays on the last page.
        host.step("key:DPAD_RIGHT")
        assertTrue(host.screen().contains("  2 / 2\n"))
        host.step("key:DPAD_LEFT")
        assertTrue(host.screen().contains("  1 / 2\n"))

        host.step("key:BACK")
        val before = CloudStandIn.calls.size
        open(3)
        assertTrue(host.screen(), host.screen().contains("  1 / 3\n"))
        // A Google Slides file is exported directly, with no copy or delete.
        assertEquals(listOf("GET www.googleapis.com/drive/v3/files/UGxhbi5nc2xpZGVz/export"),
            CloudStandIn.calls.drop(before).filter { "/files/" in it })

        host.step("key:BACK")
        host.waitUntil { !host.screen().contains("…") }
        CloudStandIn.stop()
        // Waiting past the idle keep-alive makes the next request open a new connection to the
        // stopped server.
        Thread.sleep(6000) // the JVM keeps idle connections for 5 s
        open(1)
        assertTrue(host.screen(), host.screen().contains("Couldn't convert this file to view it"))
    }
}
