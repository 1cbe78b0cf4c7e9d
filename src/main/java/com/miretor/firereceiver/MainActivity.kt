/*
 * Main menu screen: three buttons open the Cast, OneDrive and Google Drive screens, and a fourth
 * runs an update check. The check calls UpdateChecker.checkAndPromptUpdate on a single background
 * thread, then posts the result to the main looper, where each result case becomes a toast.
 * onDestroy stops the executor from taking new work.
 */
package com.miretor.firereceiver

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class MainActivity : AppCompatActivity() {

    /**
     * With a single thread, repeated taps on the update button queue their checks one after
     * another instead of running them at the same time.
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
        Toast.makeText(this, "Checking for updates…", Toast.LENGTH_SHORT).show()
        bg.execute {
            val result = UpdateChecker.checkAndPromptUpdate(this@MainActivity)
            // The toast is shown on the main thread, so the result is handed back through the
            // main-looper handler.
            mainHandler.post {
                // This when has no else branch and its value is used, so every UpdateResult case
                // needs its own message here.
                val msg = when (result) {
                    UpdateChecker.UpdateResult.NotSignedIn       -> "Sign in to OneDrive first to check for updates"
                    UpdateChecker.UpdateResult.NoUpdateFilesFound -> "No update files found in your OneDrive"
                    UpdateChecker.UpdateResult.AlreadyUpToDate   -> "Already on the latest version"
                    is UpdateChecker.UpdateResult.Failed         -> "Update check failed: ${result.reason}"
                    UpdateChecker.UpdateResult.PromptedInstall   -> "Update found — starting install…"
                }
                Toast.makeText(this@MainActivity, msg, Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun onDestroy() {
        // Work already queued still runs; the thread ends after it.
        bg.shutdown()
        super.onDestroy()
    }
}
