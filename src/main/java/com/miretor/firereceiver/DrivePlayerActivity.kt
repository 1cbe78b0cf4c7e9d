/*
 * Plays one Drive video, named by id in the launching intent, on a SurfaceView through
 * MediaPlayer. onCreate checks the extras and waits for the surface. Each surfaceCreated calls
 * startPlayback, which fetches an access token on a background thread and builds the player on the
 * main thread. The player sends the token as a request header, starts once prepared and closes the
 * activity when the video ends. The one `mediaPlayer` field is released when a new surface
 * replaces it and again in onDestroy.
 */
package com.miretor.firereceiver

import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.util.concurrent.Executors

/** Streams a Google Drive video to an on-screen player. */
class DrivePlayerActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_FILE_ID = "file_id"
        const val EXTRA_TITLE = "title"
    }

    private lateinit var statusText: TextView
    private lateinit var surfaceView: SurfaceView
    private var mediaPlayer: MediaPlayer? = null
    private val bg = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_drive_player)
        statusText = findViewById(R.id.drivePlayerStatusText)
        surfaceView = findViewById(R.id.driveSurfaceView)

        val fileId = intent.getStringExtra(EXTRA_FILE_ID)
        val title = intent.getStringExtra(EXTRA_TITLE) ?: "Video"
        // Without an id the activity closes before any surface callback is registered, so playback
        // never starts.
        if (fileId == null) { finish(); return }
        statusText.text = "Loading $title…"

        // Playback waits for the surface so setDisplay gets a live holder, and a surface created
        // again starts a fresh player.
        surfaceView.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) { startPlayback(fileId, holder) }
            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}
            override fun surfaceDestroyed(holder: SurfaceHolder) {}
        })
    }

    private fun startPlayback(fileId: String, holder: SurfaceHolder) {
        // The config is read on the main thread before the work moves to the background.
        val config = OAuthManager.googleConfig(this)
        bg.execute {
            val token = OAuthManager.getValidAccessToken(this, config)
            mainHandler.post {
                // Backing out while the token loads leaves no one to release a player.
                if (isDestroyed) return@post
                if (token == null) {
                    statusText.text = "Couldn't authenticate with Drive"
                    return@post
                }
                // A surface created again gets a new player, so the one before is released.
                mediaPlayer?.release()
                val mp = MediaPlayer()
                try {
                    mp.setDisplay(holder)
                    // The token travels in an Authorization header, so the stream URL itself
                    // carries no credentials.
                    mp.setDataSource(this,
                        Uri.parse(DriveApi.streamUrl(fileId)),
                        mapOf("Authorization" to "Bearer $token"))
                    mp.setOnPreparedListener {
                        statusText.text = ""
                        it.start()
                    }
                    // Returning true marks the error as handled, so the completion listener is not
                    // called and the activity stays open showing the message.
                    mp.setOnErrorListener { _, what, extra ->
                        statusText.text = "Playback error ($what/$extra)"
                        true
                    }
                    mp.setOnCompletionListener { finish() }
                    // prepareAsync returns at once, and the prepared listener above starts
                    // playback.
                    mp.prepareAsync()
                    mediaPlayer = mp
                } catch (e: Exception) {
                    mp.release()
                    statusText.text = "Couldn't start playback: ${e.message}"
                }
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean = when (keyCode) {
        // Both Back and Escape close the player.
        KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_ESCAPE -> { finish(); true }
        else -> super.onKeyDown(keyCode, event)
    }

    override fun onDestroy() {
        mediaPlayer?.let {
            // stop can throw in some player states, so it is wrapped to make sure release still
            // runs.
            try { it.stop() } catch (e: Exception) {}
            it.release()
        }
        mediaPlayer = null
        // A token fetch already queued still finishes, and its post then sees isDestroyed and
        // returns.
        bg.shutdown()
        super.onDestroy()
    }
}
