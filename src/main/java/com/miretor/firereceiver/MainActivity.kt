package com.miretor.firereceiver

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class MainActivity : AppCompatActivity() {

    /**
     * There is one background thread, so repeated taps queue update checks and run them one at a
     * time.
     */
    private val bg: ExecutorService = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        findViewById<Button>(R.id.castOptionButton).setOnClickListener {
            startActivity(Intent(this, CastStatusActivity::class.java))
        }

        findViewById<Button>(R.id.oneDriveOptionButton).setOnClickListener {
            startActivity(Intent(this, OneDriveBrowseActivity::class.java))
        }

        findViewById<Button>(R.id.googleDriveOptionButton).setOnClickListener {
            startActivity(Intent(this, DriveBrowseActivity::class.java))
        }

        findViewById<Button>(R.id.checkUpdateButton).setOnClickListener {
            checkForUpdateNow()
        }
    }

    private fun checkForUpdateNow() {
        // Shown at once on the UI thread, before the background check starts.
        android.widget.Toast.makeText(this, "Checking for updates…", android.widget.Toast.LENGTH_SHORT).show()
        // The check runs on bg and its outcome is posted to mainHandler, since Toasts must be
        // shown from the main thread.
        bg.execute {
            val result = com.miretor.firereceiver.UpdateChecker.checkAndPromptUpdate(this@MainActivity)
            mainHandler.post {
                // Used as an expression, this when must cover every UpdateResult case. Adding a
                // case fails compilation until it gets a message here.
                val msg = when (result) {
                    com.miretor.firereceiver.UpdateChecker.UpdateResult.NotSignedIn       -> "Sign in to OneDrive first to check for updates"
                    com.miretor.firereceiver.UpdateChecker.UpdateResult.NoUpdateFilesFound -> "No update files found in your OneDrive"
                    com.miretor.firereceiver.UpdateChecker.UpdateResult.AlreadyUpToDate   -> "Already on the latest version"
                    is com.miretor.firereceiver.UpdateChecker.UpdateResult.Failed         -> "Update check failed: ${result.reason}"
                    com.miretor.firereceiver.UpdateChecker.UpdateResult.PromptedInstall   -> "Update found — starting install…"
                }
                android.widget.Toast.makeText(this@MainActivity, msg, android.widget.Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun onDestroy() {
        // Work already queued still runs; the thread ends after it.
        bg.shutdown()
        super.onDestroy()
    }
}
