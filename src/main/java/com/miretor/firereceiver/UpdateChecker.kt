/*
 * Checks a shared cloud folder for a newer build of the app and, if one exists, downloads it and
 * hands it to the system package installer. checkAndPromptUpdate drives the whole flow. It gets an
 * access token, resolves the share link to a drive and folder id through GraphApi, and finds the
 * version file and the APK by name. It then compares the remote versionCode with the local build
 * and calls downloadApk and then promptInstall. Every exit is reported as an UpdateResult rather
 * than thrown. Both remote files get their link the same way: the listed downloadUrl first,
 * otherwise a per-item lookup in the drive.
 */
package com.miretor.firereceiver

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object UpdateChecker {

    // Shared folder that contains miretor-version.json + miretor-latest.apk.
    private const val UPDATE_FOLDER_SHARE_URL = "https://share.example/f/update-folder"

    private const val TAG = "UpdateChecker"
    private const val VERSION_FILE_NAME = "miretor-version.json"
    private const val APK_FILE_NAME = "miretor-latest.apk"

    /**
     * Outcome of one check; only Failed carries data, a readable reason for the user or log.
     */
    sealed class UpdateResult {
        object NotSignedIn : UpdateResult()
        object AlreadyUpToDate : UpdateResult()
        object PromptedInstall : UpdateResult()
        data class Failed(val reason: String) : UpdateResult()
        object NoUpdateFilesFound : UpdateResult()
    }

    // Synchronous -- callers must run this off the main thread (e.g. inside Thread { }).
    // If remote versionCode > local, this downloads the APK and launches Android's install
    // prompt; it does NOT install silently (that requires a system-level app).
    fun checkAndPromptUpdate(context: Context): UpdateResult {
        val config = OAuthManager.microsoftConfig(context)
        val accessToken = OAuthManager.getValidAccessToken(context, config)
        if (accessToken == null) {
            Log.i(TAG, "no Microsoft account signed in on this device — skipping update check")
            return UpdateResult.NotSignedIn
        }

        val (driveId, folderId) = GraphApi.resolveSharedFolder(accessToken, UPDATE_FOLDER_SHARE_URL)
            ?: return UpdateResult.Failed("couldn't open the update folder — check the share link is still valid")

        val files = GraphApi.listSharedFolderChildren(accessToken, driveId, folderId)
        // Names match case-insensitively and folders are skipped; if several entries match, the
        // first one listed wins.
        val remoteVersionFile = files.firstOrNull { !it.isFolder && it.name.equals(VERSION_FILE_NAME, ignoreCase = true) }
        val remoteApkFile = files.firstOrNull { !it.isFolder && it.name.equals(APK_FILE_NAME, ignoreCase = true) }

        // Both files must be present; a folder holding only one of them counts as having no
        // update, and nothing is downloaded.
        if (remoteVersionFile == null || remoteApkFile == null) {
            Log.i(TAG, "update files not found in the shared folder")
            return UpdateResult.NoUpdateFilesFound
        }

        // 1. Fetch miretor-version.json and compare versionCode
        val json = fetchText(remoteVersionFile, driveId, accessToken)
            ?: return UpdateResult.Failed("couldn't read miretor-version.json")

        // Malformed text, a missing versionCode key or a non-numeric value all land in the catch
        // below and give the same Failed reason.
        val remoteVersionCode = try {
            JSONObject(json).getInt("versionCode")
        } catch (e: Exception) {
            Log.w(TAG, "couldn't parse miretor-version.json: ${e.message}")
            return UpdateResult.Failed("miretor-version.json isn't valid JSON")
        }

        // Only a strictly larger code leads to a download; with local 12, remote 12 returns
        // AlreadyUpToDate while remote 13 goes on.
        if (remoteVersionCode <= BuildConfig.VERSION_CODE) {
            Log.i(TAG, "already up to date (local ${BuildConfig.VERSION_CODE}, remote $remoteVersionCode)")
            return UpdateResult.AlreadyUpToDate
        }

        // 2. Download the new APK and launch the install prompt
        val downloadUrl = remoteApkFile.downloadUrl
            ?: GraphApi.getDownloadUrlInDrive(accessToken, driveId, remoteApkFile.id)
            ?: return UpdateResult.Failed("couldn't get a download link for miretor-latest.apk")

        val apkFile = downloadApk(context, downloadUrl)
            ?: return UpdateResult.Failed("download of miretor-latest.apk failed")

        promptInstall(context, apkFile)
        return UpdateResult.PromptedInstall
    }

    /**
     * Returns null both when no link can be obtained and when the request fails, so the caller
     * cannot tell the two apart.
     */
    private fun fetchText(file: GraphApi.GraphFile, driveId: String, accessToken: String): String? {
        val url = file.downloadUrl
            ?: GraphApi.getDownloadUrlInDrive(accessToken, driveId, file.id)
            ?: return null
        return try {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 15000
            conn.readTimeout = 15000
            // Reads the whole body into memory as text; an HTTP error status makes inputStream
            // throw, which the catch turns into null.
            val text = conn.inputStream.bufferedReader().use { it.readText() }
            conn.disconnect()
            text
        } catch (e: Exception) {
            Log.w(TAG, "fetchText failed: ${e.message}")
            null
        }
    }

    private fun downloadApk(context: Context, url: String): File? {
        return try {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 15000
            conn.readTimeout = 30000
            // Uses a fixed name in the cache directory, so each download replaces the previous
            // update.apk.
            val outFile = File(context.cacheDir, "update.apk")
            conn.inputStream.use { input ->
                FileOutputStream(outFile).use { output -> input.copyTo(output) }
            }
            conn.disconnect()
            outFile
        } catch (e: Exception) {
            Log.w(TAG, "downloadApk failed: ${e.message}")
            null
        }
    }

    private fun promptInstall(context: Context, apkFile: File) {
        // The installer cannot read this app's private cache by path, so the file is exposed as a
        // content URI; the authority must match a FileProvider registered for this package.
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            apkFile
        )
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // NEW_TASK lets a non-Activity context start the installer; the grant flag gives it
            // read access to the URI.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        try {
            // A launch failure is only logged, so the caller still receives PromptedInstall.
            context.startActivity(intent)
        } catch (e: Exception) {
            Log.w(TAG, "couldn't launch install prompt: ${e.message}")
        }
    }
}
