package com.miretor.firereceiver

import android.util.Base64
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Minimal client for Microsoft Graph (OneDrive drive listing and download).
 *
 * All calls are synchronous — always call from a background thread (executor).
 */
object GraphApi {

    private const val TAG  = "GraphApi"
    private const val BASE = "https://graph.microsoft.com/v1.0"

    data class GraphFile(
        val id:          String,
        val name:        String,
        val mimeType:    String,
        val downloadUrl: String?,
        val isFolder:    Boolean = false,
    )

    /**
     * List folders and supported files (video, image, PowerPoint) in a drive folder,
     * folders first, then by name.
     * @param folderId null = root of drive, otherwise the item ID of the folder
     */
    fun listChildren(token: String, folderId: String? = null): List<GraphFile> {
        /**
         * A null folderId addresses the drive root; any other value is placed into the path as-is,
         * without URL encoding.
         */
        val path = when (folderId) {
            null -> "root"
            else -> "items/$folderId"
        }
        /**
         * Asks for at most 200 children and reads only that one page. The downloadUrl annotation
         * is selected so a file can be fetched without a second lookup.
         */
        val url = "$BASE/me/drive/$path/children" +
                  "?\$top=200&\$select=id,name,file,folder,@microsoft.graph.downloadUrl"
        /**
         * A failed request and a folder with no children both give an empty list.
         */
        val json = getJson(url, token) ?: return emptyList()
        val values = json.optJSONArray("value") ?: return emptyList()
        return (0 until values.length()).mapNotNull { i ->
            val item = values.getJSONObject(i)
            val name = item.optString("name", "")

            // The folder facet is checked first; an item with neither a folder nor a file facet is
            // dropped below.
            if (item.has("folder")) {
                GraphFile(id = item.getString("id"), name = name,
                          mimeType = "", downloadUrl = null, isFolder = true)
            } else {
                val file = item.optJSONObject("file") ?: return@mapNotNull null
                val mimeType = file.optString("mimeType", "")
                // Unsupported files are skipped, but folders are always kept so the user can still
                // open them.
                if (!isSupported(name, mimeType)) return@mapNotNull null
                GraphFile(
                    id          = item.getString("id"),
                    name        = name,
                    mimeType    = mimeType,
                    downloadUrl = item.optString("@microsoft.graph.downloadUrl", null),
                    isFolder    = false
                )
            }
        }.sortedWith(compareBy({ !it.isFolder }, { it.name.lowercase() }))
    }

    /**
     * Resolve a OneDrive shared-folder URL to (driveId, folderId).
     * Encodes [shareUrl] with the Graph sharing API and returns the folder's drive + item ID.
     * Returns null if the request fails or the response can't be parsed.
     */
    fun resolveSharedFolder(token: String, shareUrl: String): Pair<String, String>? {
        val encoded = encodeShareUrl(shareUrl)
        // The driveId comes from parentReference. Both IDs are needed to reach the folder later
        // through the /drives endpoints.
        val url = "$BASE/shares/$encoded/driveItem?\$select=id,parentReference"
        val json = getJson(url, token) ?: return null
        // A missing id, parentReference or driveId throws here and becomes null.
        return try {
            val folderId = json.getString("id")
            val driveId  = json.getJSONObject("parentReference").getString("driveId")
            Pair(driveId, folderId)
        } catch (e: Exception) {
            Log.w(TAG, "resolveSharedFolder parse error: ${e.message}")
            null
        }
    }

    /**
     * List all files and folders in a shared folder (identified by driveId + itemId).
     * Uses the /drives/{driveId}/items/{itemId}/children Graph endpoint.
     */
    fun listSharedFolderChildren(token: String, driveId: String, itemId: String): List<GraphFile> {
        val url = "$BASE/drives/$driveId/items/$itemId/children" +
                  "?\$top=200&\$select=id,name,file,folder,@microsoft.graph.downloadUrl"
        val json = getJson(url, token) ?: return emptyList()
        val values = json.optJSONArray("value") ?: return emptyList()
        // Unlike listChildren, files are not filtered by isSupported and the list keeps the
        // server's order.
        return (0 until values.length()).mapNotNull { i ->
            val item = values.getJSONObject(i)
            val name = item.optString("name", "")

            if (item.has("folder")) {
                GraphFile(id = item.getString("id"), name = name,
                          mimeType = "", downloadUrl = null, isFolder = true)
            } else {
                val file = item.optJSONObject("file") ?: return@mapNotNull null
                val mimeType = file.optString("mimeType", "")
                GraphFile(
                    id          = item.getString("id"),
                    name        = name,
                    mimeType    = mimeType,
                    downloadUrl = item.optString("@microsoft.graph.downloadUrl", null),
                    isFolder    = false
                )
            }
        }
    }

    /**
     * Encode a OneDrive share URL into the format Graph's sharing API expects:
     * "u!" + base64url(shareUrl) with URL-safe chars replacing +, / and stripping =
     */
    private fun encodeShareUrl(shareUrl: String): String {
        // NO_WRAP keeps the encoding on one line so it can sit in a URL path.
        val b64 = Base64.encodeToString(shareUrl.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
        // Turns standard base64 into unpadded base64url. For example, "a" encodes to "YQ==" and
        // ends up as "u!YQ".
        val safe = b64.replace('+', '-').replace('/', '_').trimEnd('=')
        return "u!$safe"
    }

    /**
     * A file qualifies by a video or image MIME type, or by a .ppt or .pptx name whatever its MIME
     * type.
     */
    private fun isSupported(name: String, mimeType: String): Boolean {
        val lower = name.lowercase()
        return mimeType.startsWith("video/")        ||
               mimeType.startsWith("image/")         ||
               lower.endsWith(".pptx")               ||
               lower.endsWith(".ppt")
    }

    /**
     * Re-fetch the download URL for a single item in the user's OneDrive drive.
     */
    fun getDownloadUrl(token: String, itemId: String): String? {
        val url  = "$BASE/me/drive/items/$itemId?\$select=@microsoft.graph.downloadUrl"
        val json = getJson(url, token) ?: return null
        // Null when the request fails or the item carries no download URL.
        return json.optString("@microsoft.graph.downloadUrl", null)
    }

    /**
     * Re-fetch the download URL for a single item in a given drive (by driveId + itemId),
     * e.g. an item found in a shared folder.
     */
    fun getDownloadUrlInDrive(token: String, driveId: String, itemId: String): String? {
        val url  = "$BASE/drives/$driveId/items/$itemId?\$select=@microsoft.graph.downloadUrl"
        val json = getJson(url, token) ?: return null
        return json.optString("@microsoft.graph.downloadUrl", null)
    }

    /**
     * Get a preview URL for a OneDrive item.
     * POST /me/drive/items/{id}/preview → { getUrl: "https://..." }
     * Returns null on failure.
     */
    fun previewUrl(token: String, itemId: String): String? {
        val urlStr = "$BASE/me/drive/items/$itemId/preview"
        val conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
            requestMethod     = "POST"
            doOutput          = true
            setRequestProperty("Content-Type",  "application/json")
            setRequestProperty("Authorization", "Bearer $token")
            connectTimeout = 15_000
            readTimeout    = 15_000
        }
        return try {
            conn.outputStream.use { it.write("{}".toByteArray()) }
            // Reading responseCode completes the request. The early return still runs finally, so
            // the connection is always disconnected.
            if (conn.responseCode !in 200..299) {
                Log.w(TAG, "previewUrl failed: ${conn.responseCode}")
                return null
            }
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            JSONObject(body).optString("getUrl", null)
        } catch (e: Exception) {
            Log.w(TAG, "previewUrl error: ${e.message}")
            null
        } finally {
            conn.disconnect()
        }
    }

    /**
     * A non-2xx status, a network error, a timeout or an unparsable body all give null after a log
     * line. Only the URL is logged, never the token.
     */
    private fun getJson(urlStr: String, token: String): JSONObject? {
        val conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            setRequestProperty("Authorization", "Bearer $token")
            // The 15 s connect and read timeouts bound how long a background caller can block.
            connectTimeout = 15_000
            readTimeout    = 15_000
        }
        return try {
            if (conn.responseCode !in 200..299) {
                Log.w(TAG, "GET $urlStr failed: ${conn.responseCode}")
                return null
            }
            JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
        } catch (e: Exception) {
            Log.w(TAG, "GET $urlStr error: ${e.message}")
            null
        } finally {
            conn.disconnect()
        }
    }
}
