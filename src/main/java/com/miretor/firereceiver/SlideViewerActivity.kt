/*
 * Shows a Drive presentation full screen as rendered PDF pages that the user steps through with
 * remote or keyboard keys. onCreate reads the intent extras and calls loadPresentation, whose
 * token, conversion, export and file work runs on a single background executor; its status updates
 * are posted to the main looper. openRenderer then opens the cached PDF on the main thread, and
 * renderCurrentPage and onKeyDown share pdfRenderer and currentPage to show one page at a time.
 * onDestroy closes the renderer and its descriptor, deletes the cached PDF and shuts the executor
 * down.
 */
package com.miretor.firereceiver

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.view.KeyEvent
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import java.util.concurrent.Executors

/**
 * Slide viewer for Drive presentations.
 *
 * Files that aren't Google Slides yet are converted into a temporary Slides
 * copy, the presentation is exported as PDF, written to the cache and
 * rendered page by page. The temporary copy is deleted once the PDF has been
 * written or when the export fails.
 */
class SlideViewerActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_FILE_ID = "file_id"
        const val EXTRA_FILE_NAME = "file_name"
        const val EXTRA_ALREADY_SLIDES = "already_slides"
    }

    private lateinit var imageView: ImageView
    private lateinit var statusText: TextView
    private lateinit var pageText: TextView

    /**
     * A single thread runs each load's steps strictly in order, and shutdown in onDestroy still
     * lets an already queued load run to its end.
     */
    private val bg = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Stays null until a PDF has opened; renderCurrentPage and onKeyDown treat null as nothing
     * loaded yet.
     */
    private var pdfRenderer: PdfRenderer? = null
    /**
     * Kept open as long as the renderer, which reads pages through it, and closed after the
     * renderer in onDestroy.
     */
    private var pfd: ParcelFileDescriptor? = null
    /**
     * Zero-based index of the page on screen; pageText shows it plus one.
     */
    private var currentPage = 0
    private var pdfFile: File? = null
    /**
     * Set only on the conversion path, so it stays null for files that are already Slides;
     * cleanUpTempCopy deletes the copy and resets it.
     */
    private var tempSlidesFileId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_slide_viewer)
        imageView = findViewById(R.id.slideImageView)
        statusText = findViewById(R.id.slideStatusText)
        pageText = findViewById(R.id.slidePageText)

        val fileId = intent.getStringExtra(EXTRA_FILE_ID)
        val fileName = intent.getStringExtra(EXTRA_FILE_NAME) ?: "Presentation"
        val alreadySlides = intent.getBooleanExtra(EXTRA_ALREADY_SLIDES, false)
        // Without a file id there is nothing to load, so the activity closes at once.
        if (fileId == null) {
            finish()
            return
        }

        statusText.text = "Preparing $fileName…"
        loadPresentation(fileId, fileName, alreadySlides)
    }

    private fun loadPresentation(fileId: String, fileName: String, alreadySlides: Boolean) {
        // The config is read on the main thread, while the token is fetched inside the background
        // task.
        val config = OAuthManager.googleConfig(this)
        bg.execute {
            val token = OAuthManager.getValidAccessToken(this, config)
            // Nothing has been created on Drive yet, so there is nothing to clean up here.
            if (token == null) {
                mainHandler.post { statusText.text = "Couldn't authenticate with Drive" }
                return@execute
            }

            // Non-Slides files are converted into a temporary Slides copy.
            // Already-Slides files are used directly.
            val slidesId = if (alreadySlides) {
                fileId
            } else {
                mainHandler.post { statusText.text = "Converting $fileName…" }
                DriveApi.convertToSlidesCopy(token, fileId, fileName).also {
                    tempSlidesFileId = it
                }
            }

            // A failed conversion also leaves tempSlidesFileId null through also, so no copy needs
            // deleting.
            if (slidesId == null) {
                mainHandler.post { statusText.text = "Couldn't convert this file to view it" }
                return@execute
            }

            mainHandler.post { statusText.text = "Downloading slides…" }
            val pdfBytes = DriveApi.exportAsPdf(token, slidesId)
            if (pdfBytes == null) {
                mainHandler.post { statusText.text = "Couldn't export this presentation" }
                // Does nothing for files that were already Slides, because tempSlidesFileId was
                // never set for them.
                cleanUpTempCopy(token)
                return@execute
            }

            // The millisecond timestamp gives each load its own cache file, named like
            // slides_<millis>.pdf.
            val file = File(cacheDir, "slides_${System.currentTimeMillis()}.pdf")
            file.writeBytes(pdfBytes)
            // Recorded here so that onDestroy deletes the file even if the renderer never opens.
            pdfFile = file

            // Delete the temporary Slides copy as soon as we have the PDF
            // bytes — it's no longer needed from here on.
            if (!alreadySlides) cleanUpTempCopy(token)

            // PdfRenderer and the views are touched only on the main thread.
            mainHandler.post { openRenderer(file) }
        }
    }

    private fun cleanUpTempCopy(token: String) {
        tempSlidesFileId?.let { DriveApi.deleteFile(token, it) }
        tempSlidesFileId = null
    }

    private fun openRenderer(file: File) {
        // After onDestroy nothing would close the renderer or delete the file.
        if (isDestroyed) { file.delete(); return }
        try {
            // Opened read-only and stored in the field because the renderer needs it open while
            // pages are rendered.
            val pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
            this.pfd = pfd
            pdfRenderer = PdfRenderer(pfd)
            currentPage = 0
            statusText.text = ""
            renderCurrentPage()
        } catch (e: Exception) {
            // On failure pdfRenderer stays null, so paging keys have no effect.
            statusText.text = "Couldn't open presentation: ${e.message}"
        }
    }

    private fun renderCurrentPage() {
        val renderer = pdfRenderer ?: return
        // Guards against an empty PDF, where pageCount is 0 and index 0 would be out of range.
        if (currentPage < 0 || currentPage >= renderer.pageCount) return
        // use closes the page afterwards; PdfRenderer allows only one open page at a time.
        renderer.openPage(currentPage).use { page ->
            val bitmap = Bitmap.createBitmap(page.width * 2, page.height * 2, Bitmap.Config.ARGB_8888)
            // Pages render onto whatever the bitmap holds, so a white fill keeps transparent areas
            // white.
            bitmap.eraseColor(Color.WHITE)
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
            imageView.setImageBitmap(bitmap)
        }
        pageText.text = "${currentPage + 1} / ${renderer.pageCount}"
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        val renderer = pdfRenderer
        return when (keyCode) {
            KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_ESCAPE -> {
                finish()
                true
            }
            KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_PAGE_DOWN, KeyEvent.KEYCODE_DPAD_CENTER -> {
                // Forward stops at the last page: with 10 pages index 9 is last, and further
                // presses are consumed without a change.
                if (renderer != null && currentPage < renderer.pageCount - 1) {
                    currentPage++
                    renderCurrentPage()
                }
                true
            }
            KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_PAGE_UP -> {
                // Needs no renderer check, because currentPage stays 0 until a PDF opens.
                if (currentPage > 0) {
                    currentPage--
                    renderCurrentPage()
                }
                true
            }
            else -> super.onKeyDown(keyCode, event)
        }
    }

    override fun onDestroy() {
        // Closed before its descriptor; errors are swallowed so the rest of the teardown still
        // runs.
        try { pdfRenderer?.close() } catch (_: Exception) {}
        try { pfd?.close() } catch (_: Exception) {}
        pdfFile?.delete()
        // The temporary Slides copy is deleted in loadPresentation(), which still finishes after
        // shutdown.
        bg.shutdown()
        super.onDestroy()
    }
}
