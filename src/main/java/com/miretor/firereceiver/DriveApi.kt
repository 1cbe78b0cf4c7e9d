/*
 * Wraps Google Drive v3 REST calls over HttpURLConnection with a bearer token: listing media
 * files, building a download URL, copying a file as Google Slides, exporting Slides as PDF, and
 * deleting. Each request gets a fresh connection from openConnection and disconnects it in
 * finally. HTTP errors and exceptions inside each request are logged and turned into null, an
 * empty list or nothing. The functions share no state, so a caller can chain convertToSlidesCopy,
 * exportAsPdf and deleteFile to get PDF bytes and then remove the temporary copy.
 */
package com.miretor.firereceiver

import android.util.Log
import org.json.JSONObject
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

object DriveApi {

    private const val TAG = "DriveApi"
    private const val BASE = "https://www.googleapis.com/drive/v3"

    /**
     * Holds exactly the three fields requested through fields=files(id,name,mimeType).
     */
    data class DriveFile(val id: String, val name: String, val mimeType: String) {
        /** A list row shows the name. */
        override fun toString() = name
    }

    const val MIME_PPTX =
        "application/vnd.openxmlformats-officedocument.presentationml.presentation"
    const val MIME_GSLIDES = "application/vnd.google-apps.presentation"
    const val MIME_PDF = "application/pdf"

    /** Lista arquivos de mídia (vídeo, imagem, pptx, slides) visíveis pela conta. */
    fun listMediaFiles(token: String): List<DriveFile> {
        // The OR-ed clauses are wrapped in parentheses below so that "trashed = false" applies to
        // every clause, not only the last one.
        val mediaQuery = listOf(
            "mimeType contains 'video/'",
            "mimeType contains 'image/'",
            "mimeType = '$MIME_PPTX'",
            "mimeType = '$MIME_GSLIDES'"
        ).joinToString(" or ")
        // Encoding keeps the spaces, quotes and '=' inside the single q parameter.
        val query = URLEncoder.encode("($mediaQuery) and trashed = false", "UTF-8")
        val fields = URLEncoder.encode("files(id,name,mimeType)", "UTF-8")
        val url = "$BASE/files?q=$query&fields=$fields&pageSize=100&spaces=drive"

        val out = mutableListOf<DriveFile>()
        // A failed request and a search with no matches both return an empty list.
        val json = getJson(url, token) ?: return out
        val arr = json.optJSONArray("files") ?: return out
        for (i in 0 until arr.length()) {
            val f = arr.getJSONObject(i)
            out.add(
                DriveFile(
                    id = f.getString("id"),
                    name = f.getString("name"),
                    mimeType = f.getString("mimeType")
                )
            )
        }
        // Case-insensitive order, e.g. "beta", "Alpha" becomes "Alpha", "beta".
        return out.sortedBy { it.name.lowercase() }
    }

    /**
     * Only builds the alt=media download URL and fetches nothing, so whoever loads it must send
     * the same bearer token.
     */
    fun streamUrl(fileId: String): String = "$BASE/files/$fileId?alt=media"

    /** Faz cópia do arquivo forçando conversão para Google Slides. */
    fun convertToSlidesCopy(token: String, fileId: String, name: String): String? {
        val url = "$BASE/files/$fileId/copy"
        val body = JSONObject().apply {
            // Setting the Slides MIME type on the copy makes Drive convert the file, and the
            // suffix marks the copy as temporary.
            put("name", "$name (temp conversion)")
            put("mimeType", MIME_GSLIDES)
        }
        val conn = openConnection(url, "POST", token)
        conn.setRequestProperty("Content-Type", "application/json")
        conn.doOutput = true
        try {
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
            // A non-2xx status logs the error body and returns null; otherwise the new copy's id
            // is read from the response.
            if (conn.responseCode !in 200..299) {
                Log.w(TAG, "convertToSlidesCopy failed: ${conn.responseCode} ${readStream(conn.errorStream)}")
                return null
            }
            return JSONObject(readStream(conn.inputStream)).getString("id")
        } catch (e: Exception) {
            Log.w(TAG, "convertToSlidesCopy error: ${e.message}")
            return null
        } finally {
            conn.disconnect()
        }
    }

    /** Exporta Google Slides como PDF (binário). */
    fun exportAsPdf(token: String, fileId: String): ByteArray? {
        // The export endpoint serves Google-native files such as the Slides copy, not uploaded
        // binaries.
        val url = "$BASE/files/$fileId/export?mimeType=${URLEncoder.encode(MIME_PDF, "UTF-8")}"
        val conn = openConnection(url, "GET", token)
        try {
            if (conn.responseCode !in 200..299) {
                Log.w(TAG, "exportAsPdf failed: ${conn.responseCode}")
                return null
            }
            // The whole PDF is held in memory.
            return conn.inputStream.use { it.readBytes() }
        } catch (e: Exception) {
            Log.w(TAG, "exportAsPdf error: ${e.message}")
            return null
        } finally {
            conn.disconnect()
        }
    }

    fun deleteFile(token: String, fileId: String) {
        val conn = openConnection("$BASE/files/$fileId", "DELETE", token)
        try {
            // Reading responseCode sends the DELETE and waits for the reply; the status itself is
            // ignored.
            conn.responseCode
        } catch (e: Exception) {
            Log.w(TAG, "deleteFile error: ${e.message}")
        } finally {
            conn.disconnect()
        }
    }

    private fun getJson(url: String, token: String): JSONObject? {
        val conn = openConnection(url, "GET", token)
        try {
            if (conn.responseCode !in 200..299) {
                Log.w(TAG, "GET $url failed: ${conn.responseCode} ${readStream(conn.errorStream)}")
                return null
            }
            return JSONObject(readStream(conn.inputStream))
        } catch (e: Exception) {
            Log.w(TAG, "GET $url error: ${e.message}")
            return null
        } finally {
            conn.disconnect()
        }
    }

    private fun openConnection(url: String, method: String, token: String): HttpURLConnection {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = method
        // Both limits are 15 seconds; a timeout throws inside the caller's try and ends as a
        // logged failure.
        conn.connectTimeout = 15_000
        conn.readTimeout = 15_000
        conn.setRequestProperty("Authorization", "Bearer $token")
        return conn
    }

    /**
     * A null stream, such as a missing error body, reads as "".
     */
    private fun readStream(stream: InputStream?): String =
        stream?.bufferedReader()?.use { it.readText() } ?: ""
}
