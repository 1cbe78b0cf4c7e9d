/*
 * Plays the URL from the "video_url" extra in a VideoView with standard media controls.
 * onNewIntent swaps in a new video when another URL arrives. Playback ends when the video
 * completes or when CastReceiverService invokes the stop listener. The listener registered in
 * onCreate is cleared in onDestroy.
 */
package com.miretor.firereceiver

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.MediaController
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity

/**
 * Plays a single video URL full-screen via Android's platform MediaPlayer (VideoView).
 */
class PlayerActivity : AppCompatActivity() {

    private lateinit var videoView: VideoView
    private lateinit var bufferingText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)

        videoView = findViewById(R.id.videoView)
        bufferingText = findViewById(R.id.bufferingText)

        // runOnUiThread makes finish run on the UI thread whichever thread invokes the listener.
        CastReceiverService.setStopListener { runOnUiThread { finish() } }

        val url = intent.getStringExtra("video_url")
        if (url.isNullOrBlank()) { finish(); return }
        play(url)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        val url = intent?.getStringExtra("video_url")
        // A blank or missing URL in a later intent is ignored, and the current video keeps
        // playing.
        if (!url.isNullOrBlank()) play(url)
    }

    private fun play(url: String) {
        bufferingText.visibility = View.VISIBLE
        videoView.setMediaController(MediaController(this))
        videoView.setVideoURI(Uri.parse(url))
        videoView.setOnPreparedListener {
            bufferingText.visibility = View.GONE
            videoView.start()
        }
        videoView.setOnErrorListener { _, what, extra ->
            bufferingText.text = "Playback error ($what/$extra) — check the source URL is reachable from this TV"
            bufferingText.visibility = View.VISIBLE
            // Returning true marks the error as handled, so the completion listener is not called
            // and the screen stays open showing the message.
            true
        }
        videoView.setOnCompletionListener {
            finish()
        }
    }

    override fun onDestroy() {
        videoView.stopPlayback()
        CastReceiverService.setStopListener(null)
        super.onDestroy()
    }
}
