package com.miretor.firereceiver

import com.miretor.firereceiver.stubs.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Device-code sign-in, and the access token kept, refreshed or refused. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val host = Host().launch()
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun signInFromOneDriveShowsCodeThenList() {
        Cloud.serve("clip.mp4" to byteArrayOf(1))
        host.step("click:oneDriveOptionButton")
        host.step("click:driveSignInButton")
        assertTrue(host.top is DeviceSignInActivity)
        assertTrue(host.screen(), Regex("go to https://microsoft.com/devicelogin .*\n  [A-Z]{8}\n").containsMatchIn(host.screen()))
        assertTrue(host.waitUntil { host.screen().contains("row 0: clip.mp4 | Video") })
        assertTrue(host.top is OneDriveBrowseActivity)
        assertTrue(OAuthManager.isSignedIn(app, "microsoft"))
    }

    @Test
    fun accessTokenIsKeptRefreshedOrRefused() {
        val config = OAuthManager.googleConfig(app)
        Cloud.signIn("google")
        val first = TokenStore.accessToken(app, "google")!!
        assertEquals(first, OAuthManager.getValidAccessToken(app, config))

        // An expiry already in the past makes the stored token stale, so a new one must be
        // fetched.
        TokenStore.saveTokens(app, "google", first, null, System.currentTimeMillis() - 1)
        val refreshed = OAuthManager.getValidAccessToken(app, config)!!
        assertNotEquals(first, refreshed)
        assertEquals(refreshed, TokenStore.accessToken(app, "google"))
        assertTrue(TokenStore.expiresAt(app, "google") > System.currentTimeMillis())

        TokenStore.saveTokens(app, "google", first, "never-issued", 0)
        assertNull(OAuthManager.getValidAccessToken(app, config))
        host.step("click:googleDriveOptionButton")
        assertTrue(host.screen().contains("Sign in to browse your Drive videos, photos, and presentations\n  [Sign in with Google]"))
    }
}
