/*
 * Lists the signed-in user's Google Drive media and opens the chosen item in the viewer that fits
 * its MIME type. onResume, or a return from the sign-in screen, calls loadFiles. That method
 * fetches a token and the file list on a background thread, then posts the result back to the main
 * thread. There it replaces `files` and the list adapter together. An item click reads `files` at
 * the clicked position and hands it to openFile, which picks the player, photo viewer or slide
 * viewer activity.
 */
package com.miretor.firereceiver

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import java.util.concurrent.Executors

/** Lists the user's Google Drive videos/photos/presentations and lets them
 *  pick one to play or view. Sign-in goes through DeviceSignInActivity. */
class DriveBrowseActivity : AppCompatActivity() {

    /**
     * A single thread runs queued loads one at a time in order, so a load from the sign-in result
     * and one from the following onResume queue up rather than race.
     */
    private val bg = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Built on first use, which happens inside the background task in loadFiles.
     */
    private val config by lazy { OAuthManager.googleConfig(this) }

    private lateinit var statusText: TextView
    private lateinit var signInButton: Button
    private lateinit var fileList: ListView
    /**
     * Only replaced on the main thread in the same post that installs the adapter, so a click
     * position indexes the same list that is on screen.
     */
    private var files: List<DriveApi.DriveFile> = emptyList()

    /**
     * Registered as a field initializer because the result API needs registration before the
     * activity starts. The result code is ignored and only the stored sign-in state decides
     * whether to load.
     */
    private val signInLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { if (OAuthManager.isSignedIn(this, "google")) loadFiles() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_drive_browse)
        statusText = findViewById(R.id.driveStatusText)
        signInButton = findViewById(R.id.driveSignInButton)
        fileList = findViewById(R.id.driveFileList)
        findViewById<TextView>(R.id.driveTitleText).text = "Google Drive"

        signInButton.text = "Sign in with Google"
        signInButton.setOnClickListener {
            signInLauncher.launch(Intent(this, DeviceSignInActivity::class.java)
                .putExtra("provider", "google"))
        }

        fileList.setOnItemClickListener { _, _, position, _ ->
            val file = files.getOrNull(position) ?: return@setOnItemClickListener
            openFile(file)
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to this screen, so the list is fetched again after the user leaves
        // a player or viewer.
        if (OAuthManager.isSignedIn(this, "google")) loadFiles()
        else {
            statusText.text = "Sign in to browse your Drive videos, photos, and presentations"
            signInButton.visibility = View.VISIBLE
        }
    }

    private fun loadFiles() {
        // The button is hidden first and only comes back if no valid token can be obtained.
        signInButton.visibility = View.GONE
        statusText.text = "Loading your Drive files…"
        bg.execute {
            val token = OAuthManager.getValidAccessToken(this, config)
            // No usable token puts the screen back into its signed-out state.
            if (token == null) {
                mainHandler.post {
                    statusText.text = "Sign in to browse your Drive videos, photos, and presentations"
                    signInButton.visibility = View.VISIBLE
                }
                return@execute
            }
            // Called on the background thread, off the main thread.
            val result = DriveApi.listMediaFiles(token)
            mainHandler.post {
                files = result
                // For example, three results give "3 file(s) — pick one to play".
                statusText.text = if (result.isEmpty()) "No videos, photos, or presentations found in your Drive"
                    else "${result.size} file(s) — pick one to play"
                // simple_list_item_2 has two text views. ArrayAdapter fills text1 from each item's
                // toString, and getView then overwrites text2 with the friendly type.
                fileList.adapter = object : ArrayAdapter<DriveApi.DriveFile>(
                    this, android.R.layout.simple_list_item_2, android.R.id.text1, result
                ) {
                    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                        val view = super.getView(position, convertView, parent)
                        view.findViewById<TextView>(android.R.id.text2).text = friendlyType(getItem(position)?.mimeType)
                        return view
                    }
                }
            }
        }
    }

    /**
     * The exact presentation types are checked before the prefixes. "video/mp4" gives "Video",
     * null gives "", and an unmatched type such as "application/pdf" is shown raw.
     */
    internal fun friendlyType(mimeType: String?): String = when {
        mimeType == DriveApi.MIME_PPTX -> "PowerPoint presentation"
        mimeType == DriveApi.MIME_GSLIDES -> "Google Slides"
        mimeType?.startsWith("video/") == true -> "Video"
        mimeType?.startsWith("image/") == true -> "Photo"
        else -> mimeType ?: ""
    }

    private fun openFile(file: DriveApi.DriveFile) {
        when {
            // These branches mirror friendlyType, so each label shown corresponds to the viewer it
            // opens, except raw types, which fall through to the toast.
            file.mimeType.startsWith("video/") -> {
                startActivity(Intent(this, DrivePlayerActivity::class.java)
                    .putExtra(DrivePlayerActivity.EXTRA_FILE_ID, file.id)
                    .putExtra(DrivePlayerActivity.EXTRA_TITLE, file.name))
            }
            file.mimeType.startsWith("image/") -> {
                // A photo is passed as a ready stream URL plus a flag that the viewer must add
                // Google auth, while a video passes only its id and the player builds the URL
                // itself.
                startActivity(Intent(this, PhotoViewerActivity::class.java)
                    .putExtra(PhotoViewerActivity.EXTRA_URL, DriveApi.streamUrl(file.id))
                    .putExtra(PhotoViewerActivity.EXTRA_TITLE, file.name)
                    .putExtra(PhotoViewerActivity.EXTRA_NEEDS_GOOGLE_AUTH, true))
            }
            file.mimeType == DriveApi.MIME_PPTX
                || file.mimeType == DriveApi.MIME_GSLIDES -> {
                startActivity(Intent(this, SlideViewerActivity::class.java)
                    .putExtra(SlideViewerActivity.EXTRA_FILE_ID, file.id)
                    .putExtra(SlideViewerActivity.EXTRA_FILE_NAME, file.name)
                    .putExtra(SlideViewerActivity.EXTRA_ALREADY_SLIDES, file.mimeType == DriveApi.MIME_GSLIDES))
            }
            else -> Toast.makeText(this, "Unsupported file type", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onDestroy() {
        // Work already queued still runs; the thread ends after it.
        bg.shutdown()
        super.onDestroy()
    }
}
