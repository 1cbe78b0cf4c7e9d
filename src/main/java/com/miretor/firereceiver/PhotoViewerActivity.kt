/*
 * Shows one image full-screen. onCreate reads the URL, title and auth flag from the intent, then
 * one background thread fetches a Google access token if needed, downloads the bytes over HTTP and
 * decodes them into a bitmap. Every view update is posted back to the main thread through
 * mainHandler, so the ImageView and status text are only touched there. Back or Escape closes the
 * screen, and onDestroy shuts the executor down.
 */
package com.miretor.firereceiver

import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * Displays one photo full-screen, decoded from a URL off the main thread.
 * A Google bearer token is attached to the request when the intent asks for it.
 */
class PhotoViewerActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_URL = "url"
        const val EXTRA_TITLE = "title"
        const val EXTRA_NEEDS_GOOGLE_AUTH = "needs_google_auth"
    }

    private val bg = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photo_viewer)

        val imageView = findViewById<ImageView>(R.id.photoImageView)
        val statusText = findViewById<TextView>(R.id.photoStatusText)

        val url = intent.getStringExtra(EXTRA_URL)
        val title = intent.getStringExtra(EXTRA_TITLE) ?: "Photo"
        val needsGoogleAuth = intent.getBooleanExtra(EXTRA_NEEDS_GOOGLE_AUTH, false)
        // A missing URL closes the activity before any network work is queued, while a missing
        // title only falls back to "Photo".
        if (url == null) { finish(); return }

        statusText.text = "Loading $title…"
        bg.execute {
            val token = if (needsGoogleAuth) {
                // If no token is available, the status is updated and the task returns, so a photo
                // that needs auth is never requested without one.
                OAuthManager.getValidAccessToken(this, OAuthManager.googleConfig(this)) ?: run {
                    mainHandler.post { statusText.text = "Couldn't authenticate with Drive" }
                    return@execute
                }
            } else null

            try {
                val conn = URL(url).openConnection() as HttpURLConnection
                if (token != null) conn.setRequestProperty("Authorization", "Bearer $token")
                conn.connectTimeout = 15000
                conn.readTimeout = 15000
                // The whole response is held in memory, and for an HTTP error status inputStream
                // throws, which lands in the catch below.
                val bytes = conn.inputStream.use { it.readBytes() }
                conn.disconnect()

                // decodeByteArray returns null for bytes that are not a decodable image, such as
                // an HTML error page, which is why the null branch exists.
                val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                mainHandler.post {
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap)
                        statusText.text = ""
                    } else {
                        statusText.text = "Couldn't decode this image"
                    }
                }
            } catch (e: Exception) {
                // Any failure, including a connect or read taking longer than 15 seconds, shows
                // the exception message.
                mainHandler.post { statusText.text = "Couldn't load photo: ${e.message}" }
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_ESCAPE -> { finish(); true }
            else -> super.onKeyDown(keyCode, event)
        }
    }

    override fun onDestroy() {
        // Work already queued still runs; the thread ends after it.
        bg.shutdown()
        super.onDestroy()
    }
}
