/*
 * Lets a signed-in user browse OneDrive folders and open the picked item in another screen. Each
 * resume, and each return from the sign-in screen, checks for a Microsoft sign-in and, if there is
 * one, runs loadFiles. loadFiles gets an access token and lists the folder on top of folderStack
 * on a background thread, then posts the results to the main thread. Tapping a folder pushes it
 * onto folderStack and Back pops it, and each change reloads the list. Files are routed by name to
 * the slide screen first, then by mime type to the player or photo viewer, and a download URL is
 * fetched only when the listing did not supply one.
 */
package com.miretor.firereceiver

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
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
import kotlin.collections.ArrayDeque

class OneDriveBrowseActivity : AppCompatActivity() {

    private lateinit var statusText: TextView
    private lateinit var signInButton: Button
    private lateinit var fileList: ListView

    /**
     * One worker thread, so queued fetches run one at a time in the order they were submitted;
     * results go back through mainHandler because views may only be changed on the main thread.
     */
    private val bg = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())
    private val config by lazy { OAuthManager.microsoftConfig(this) }

    /**
     * Backs the adapter; item clicks index into it, so it is replaced on the main thread in the
     * same step as the adapter.
     */
    private var files: List<GraphApi.GraphFile> = emptyList()

    /**
     * The path from the root as (folder id, folder name) pairs; an empty stack means the root, for
     * which a null folder id is passed to listChildren.
     */
    private val folderStack: ArrayDeque<Pair<String, String>> = ArrayDeque()

    private fun updateTitle() {
        // Only the deepest name is shown: after opening "Trips" and then "Beach", the title is
        // "OneDrive / Beach".
        val title = if (folderStack.isEmpty()) "OneDrive" else "OneDrive / ${folderStack.last().second}"
        findViewById<TextView>(R.id.driveTitleText).text = title
    }

    private fun currentFolderId(): String? = folderStack.lastOrNull()?.first

    /**
     * Runs when the sign-in screen returns, whatever its result code, and loads only if a
     * Microsoft sign-in now exists.
     */
    private val signInLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (OAuthManager.isSignedIn(this, "microsoft")) loadFiles()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_drive_browse)
        statusText = findViewById(R.id.driveStatusText)
        signInButton = findViewById(R.id.driveSignInButton)
        fileList = findViewById(R.id.driveFileList)
        signInButton.text = "Sign in with Microsoft"
        updateTitle()

        signInButton.setOnClickListener {
            signInLauncher.launch(Intent(this, DeviceSignInActivity::class.java).putExtra("provider", "microsoft"))
        }
        // getOrNull gives null for a position outside files, so such a click does nothing.
        fileList.setOnItemClickListener { _, _, position, _ ->
            files.getOrNull(position)?.let { openItem(it) }
        }
    }

    override fun onResume() {
        super.onResume()
        if (OAuthManager.isSignedIn(this, "microsoft")) {
            loadFiles()
        } else {
            statusText.text = "Sign in to browse your OneDrive videos, photos, and presentations"
            signInButton.visibility = View.VISIBLE
        }
    }

    private fun loadFiles() {
        signInButton.visibility = View.GONE
        statusText.text = "Loading…"
        // Read on the main thread before the hand-off, so the worker lists the folder that was
        // current when loadFiles was called.
        val folder = currentFolderId()

        bg.execute {
            val token = OAuthManager.getValidAccessToken(this, config)
            // Without a token the sign-in prompt is shown again instead of a listing.
            if (token == null) {
                mainHandler.post {
                    statusText.text = "Sign in to browse your OneDrive videos, photos, and presentations"
                    signInButton.visibility = View.VISIBLE
                }
                return@execute
            }
            val result = GraphApi.listChildren(token, folder)
            mainHandler.post {
                files = result
                statusText.text = if (result.isEmpty()) {
                    "This folder is empty (or has no supported files/folders)"
                } else {
                    "${result.size} item(s)"
                }
                // The base adapter fills text1 from each item's toString, and getView then
                // overwrites both lines.
                fileList.adapter = object : ArrayAdapter<GraphApi.GraphFile>(
                    this@OneDriveBrowseActivity,
                    android.R.layout.simple_list_item_2,
                    android.R.id.text1,
                    result,
                ) {
                    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                        val view = super.getView(position, convertView, parent)
                        val item = getItem(position)
                        view.findViewById<TextView>(android.R.id.text1).text =
                            if (item?.isFolder == true) "📁 ${item.name}" else item?.name
                        view.findViewById<TextView>(android.R.id.text2).text = friendlyType(item)
                        return view
                    }
                }
            }
        }
    }

    /**
     * Order matters: a .ppt or .pptx name wins over the mime type, and any other type is shown as
     * its raw mime string; "Deck.PPTX" is lowercased and matches.
     */
    private fun friendlyType(file: GraphApi.GraphFile?): String = when {
        file == null -> ""
        file.isFolder -> "Folder"
        file.name.lowercase().endsWith(".pptx") || file.name.lowercase().endsWith(".ppt") -> "PowerPoint presentation"
        file.mimeType.startsWith("video/") -> "Video"
        file.mimeType.startsWith("image/") -> "Photo"
        else -> file.mimeType
    }

    private fun openItem(file: GraphApi.GraphFile) {
        if (file.isFolder) {
            folderStack.addLast(file.id to file.name)
            updateTitle()
            loadFiles()
            return
        }
        val isVideo = file.mimeType.startsWith("video/")
        val isPhoto = file.mimeType.startsWith("image/")
        // Matched by name, ignoring case, and checked before the media types, so presentations
        // open in the slide screen whatever their mime type.
        val isSlide = file.name.lowercase().let { it.endsWith(".pptx") || it.endsWith(".ppt") }

        if (isSlide) {
            startActivity(Intent(this, OneDriveSlideActivity::class.java).apply {
                putExtra(OneDriveSlideActivity.EXTRA_FILE_ID, file.id)
                putExtra(OneDriveSlideActivity.EXTRA_TITLE, file.name)
            })
            return
        }

        if (!isVideo && !isPhoto) {
            Toast.makeText(this, "Unsupported file type", Toast.LENGTH_SHORT).show()
            return
        }

        // A download URL that came with the listing is used as it is; otherwise a token and a
        // second Graph call are needed.
        val existingUrl = file.downloadUrl
        if (existingUrl != null) {
            openMedia(file, existingUrl)
            return
        }

        statusText.text = "Opening ${file.name}…"
        bg.execute {
            val token = OAuthManager.getValidAccessToken(this, config)
            // url stays null if either the token or the lookup fails, and both cases show the same
            // toast.
            val url = token?.let { GraphApi.getDownloadUrl(it, file.id) }
            mainHandler.post {
                statusText.text = ""
                if (url == null) {
                    Toast.makeText(this, "Couldn't open this file — try again", Toast.LENGTH_SHORT).show()
                } else {
                    openMedia(file, url)
                }
            }
        }
    }

    private fun openMedia(file: GraphApi.GraphFile, url: String) {
        // Only video and image types reach this point, so anything that is not video is opened as
        // a photo.
        if (file.mimeType.startsWith("video/")) {
            startActivity(Intent(this, PlayerActivity::class.java).putExtra("video_url", url))
        } else {
            startActivity(
                Intent(this, PhotoViewerActivity::class.java)
                    .putExtra(PhotoViewerActivity.EXTRA_URL, url)
                    .putExtra(PhotoViewerActivity.EXTRA_TITLE, file.name)
                    .putExtra(PhotoViewerActivity.EXTRA_NEEDS_GOOGLE_AUTH, false)
            )
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Inside a subfolder, Back climbs one level and reloads; at the root it falls through to
        // the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && folderStack.isNotEmpty()) {
            folderStack.removeLast()
            updateTitle()
            loadFiles()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onDestroy() {
        // Work already queued still runs; the thread ends after it.
        bg.shutdown()
        super.onDestroy()
    }
}
