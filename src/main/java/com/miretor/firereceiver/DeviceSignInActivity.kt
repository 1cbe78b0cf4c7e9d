/*
 * Runs a device-code sign-in on one background thread. requestDeviceCode supplies the URL and code
 * shown on screen. pollForTokens is then called every interval until it returns null, which
 * finishes the activity with RESULT_OK. Screen updates are posted to the main thread, and
 * onDestroy sets cancelled and interrupts the worker, so polling stops with the screen.
 */
package com.miretor.firereceiver

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.util.concurrent.Executors

/**
 * Device-code sign-in: shows where to go and the code to type there, then polls the provider
 * until the user has signed in. The extra "provider" is "google" or "microsoft"; on success the
 * tokens are in TokenStore and the result is RESULT_OK. Back cancels.
 */
class DeviceSignInActivity : AppCompatActivity() {

    /**
     * A single worker keeps the blocking OAuth calls off the main thread; shutdownNow in onDestroy
     * interrupts its sleep.
     */
    private val bg = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())

    /** Set when the screen goes away, so the polling thread stops. */
    @Volatile private var cancelled = false

    private lateinit var instructionsText: TextView
    private lateinit var codeText: TextView
    private lateinit var statusText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_signin)
        instructionsText = findViewById(R.id.deviceSignInInstructions)
        codeText = findViewById(R.id.deviceSignInCode)
        statusText = findViewById(R.id.deviceSignInStatus)

        // Any other extra value, including none, picks Google.
        val microsoft = intent.getStringExtra("provider") == "microsoft"
        val config = if (microsoft) OAuthManager.microsoftConfig(this) else OAuthManager.googleConfig(this)
        findViewById<TextView>(R.id.deviceSignInTitle).text =
            if (microsoft) "Sign in with Microsoft" else "Sign in with Google"
        statusText.text = "Getting a sign-in code…"
        bg.execute { signIn(config) }
    }

    private fun signIn(config: OAuthManager.Config) {
        val code = OAuthManager.requestDeviceCode(config)
        if (code == null) {
            mainHandler.post { statusText.text = "Couldn't get a sign-in code — check the network and try again" }
            return
        }
        mainHandler.post {
            instructionsText.text = "On your phone or computer, go to ${code.verificationUrl} and enter this code:"
            codeText.text = code.userCode
            statusText.text = "Waiting for you to sign in…"
        }
        // Example: an interval of 5 gives 5000 ms between polls; one slow_down makes it 10000.
        var intervalMs = code.intervalSec * 1000L
        // With the default of 900 seconds, polling gives up 15 minutes after the code arrived.
        val deadline = System.currentTimeMillis() + code.expiresInSec * 1000L
        while (!cancelled && System.currentTimeMillis() < deadline) {
            // The interrupt comes from shutdownNow, so the thread simply ends.
            try { Thread.sleep(intervalMs) } catch (_: InterruptedException) { return }
            // The screen may have closed during the sleep, so no further request is made.
            if (cancelled) return
            when (val error = OAuthManager.pollForTokens(this, config, code.deviceCode)) {
                null -> {
                    mainHandler.post { setResult(RESULT_OK); finish() }
                    return
                }
                "authorization_pending", "network_error" -> {}
                // RFC 8628: slow_down adds 5 seconds to the interval.
                "slow_down" -> intervalMs += 5_000
                "expired_token" -> break
                else -> {
                    mainHandler.post { statusText.text = "Sign-in was refused ($error) — go back and try again" }
                    return
                }
            }
        }
        // Reached when the deadline passes or the provider answers expired_token; a cancelled
        // screen gets no message.
        if (!cancelled) mainHandler.post { statusText.text = "The code expired — go back and try again" }
    }

    override fun onDestroy() {
        cancelled = true
        bg.shutdownNow()
        super.onDestroy()
    }
}
