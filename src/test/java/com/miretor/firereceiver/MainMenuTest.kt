/*
 * Launches the app and checks the main menu's four buttons. The first three each open their
 * activity, and Back returns to MainActivity. The update button shows a toast.
 */
package com.miretor.firereceiver

import com.miretor.firereceiver.stubs.Host
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The launcher opens the main menu and each button opens its screen. */
@RunWith(RobolectricTestRunner::class)
class MainMenuTest {
    private val host = Host().launch()

    @After fun stopReceiver() = host.stopServices()

    @Test
    fun eachButtonOpensItsScreen() {
        assertTrue(host.top is MainActivity)
        // The screen text lists the button labels in layout order.
        assertEquals("== MainActivity\n  [Cast to this TV]\n  [OneDrive]\n  [Google Drive]\n  [Check for updates]\n", host.screen())
        for ((button, screen) in listOf("castOptionButton" to CastStatusActivity::class.java,
                "oneDriveOptionButton" to OneDriveBrowseActivity::class.java,
                "googleDriveOptionButton" to DriveBrowseActivity::class.java)) {
            host.step("click:$button")
            assertEquals(screen, host.top.javaClass)
            host.step("key:BACK")
            assertTrue(host.top is MainActivity)
        }
        host.step("click:checkUpdateButton")
        // Only the toast shown on click is checked here; OneDriveTest covers the outcome toasts.
        assertTrue(ShadowToast.showedToast("Checking for updates…"))
    }
}
