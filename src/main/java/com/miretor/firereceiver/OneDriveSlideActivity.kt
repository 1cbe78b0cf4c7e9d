package com.miretor.firereceiver

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.util.concurrent.Executors

/**
 * Displays a OneDrive presentation inside an embedded WebView using the preview URL
 * resolved through the Graph API.
 *
 * The preview URL is re-resolved and reloaded on a timer. The WebView is enlarged and
 * moved up by the same amount, which pushes the top banner of the preview page outside
 * the visible area.
 */
class OneDriveSlideActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_FILE_ID = "file_id"
        const val EXTRA_TITLE = "title"
        /**
         * 5 * 60 * 1000 = 300,000 ms between re-resolving and reloading the preview URL.
         */
        private const val AUTO_REFRESH_MS = 5 * 60 * 1000L   // 5 minutes
        private const val BANNER_CROP_DP = 56
    }

    private lateinit var webView: WebView
    private lateinit var statusText: TextView
    private var fileId: String? = null
    /**
     * Every reload fires onPageFinished again, so without this flag the view would grow and shift
     * by another offset on each refresh.
     */
    private var bannerCropped = false
    /**
     * True while a resolve is in flight, and cleared on the main thread in every outcome. A timer
     * tick that lands during a slow request is dropped, not queued.
     */
    private var refreshing = false
    private val bg = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())

    private val refreshRunnable = object : Runnable {
        override fun run() {
            // No "Loading..." text over an already-visible page during a routine refresh.
            loadPresentation(showLoadingText = false)
            // Reschedules itself even when the tick was skipped, so refreshes continue until
            // onDestroy removes it.
            mainHandler.postDelayed(this, AUTO_REFRESH_MS)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)

        webView = findViewById(R.id.slideWebView)
        statusText = findViewById(R.id.webViewStatusText)

        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                cropTopBanner()
            }
        }
        fileId = intent.getStringExtra(EXTRA_FILE_ID)
        // Finishing here, before the timer is posted, means no refresh is ever scheduled without
        // an id.
        if (fileId == null) { finish(); return }

        loadPresentation(showLoadingText = true)

        mainHandler.postDelayed(refreshRunnable, AUTO_REFRESH_MS)
    }

    private fun loadPresentation(showLoadingText: Boolean) {
        val id = fileId ?: return
        if (refreshing) return
        refreshing = true

        val title = intent.getStringExtra(EXTRA_TITLE) ?: "Presentation"
        if (showLoadingText) statusText.text = "Loading $title…"
        val config = OAuthManager.microsoftConfig(this)
        bg.execute {
            val token = OAuthManager.getValidAccessToken(this, config)
            if (token == null) {
                mainHandler.post {
                    if (showLoadingText) statusText.text = "Couldn't authenticate with OneDrive"
                    refreshing = false
                }
                return@execute
            }
            val url = GraphApi.previewUrl(token, id)   // runs off the main thread
            mainHandler.post {
                if (url == null) {
                    if (showLoadingText) statusText.text = "Couldn't open this presentation"
                } else {
                    // Cleared on success even during a silent refresh, which also removes any
                    // earlier error text.
                    statusText.text = ""
                    webView.loadUrl(url)
                }
                refreshing = false
            }
        }
    }

    /**
     * Crops the top of the page by making the WebView taller by the offset and shifting it
     * up by the same amount, so the top banner is drawn outside the visible area.
     * Done only once.
     */
    private fun cropTopBanner() {
        if (bannerCropped) return
        bannerCropped = true

        // At density 2.0 this is 56 * 2.0 = 112 px.
        val offsetPx = (BANNER_CROP_DP * resources.displayMetrics.density).toInt()
        // Posted so the layout change runs outside the onPageFinished callback.
        webView.post {
            val params = webView.layoutParams
            // The view grows by offsetPx and is moved up by offsetPx, so its bottom edge stays
            // put. For example, 1080 + 112 = 1192 px tall, drawn at -112.
            params.height = webView.height + offsetPx
            webView.layoutParams = params
            webView.translationY = -offsetPx.toFloat()
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_ESCAPE -> { finish(); true }
            else -> super.onKeyDown(keyCode, event)
        }
    }

    override fun onDestroy() {
        // Stops the repeating timer, which would otherwise keep reposting itself.
        mainHandler.removeCallbacks(refreshRunnable)
        bg.shutdown()
        super.onDestroy()
    }
}
