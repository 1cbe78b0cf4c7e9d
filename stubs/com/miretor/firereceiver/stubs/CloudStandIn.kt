// Stand-in for the cloud (Google and Microsoft sign-in, Drive v3, Microsoft Graph): see CloudStandIn below.
package com.miretor.firereceiver.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.nio.file.Files
import java.security.KeyStore
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.zip.ZipInputStream
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * Stand-in for the cloud services the app calls, one HTTPS server on 127.0.0.1:443 (the test and
 * run JVMs resolve the hosts below to it and trust its certificate; see pom.xml):
 * - oauth2.googleapis.com and login.microsoftonline.com: a plain device-code sign-in. A poll is
 *   answered authorization_pending once, then with tokens; only tokens it issued are honoured.
 * - www.googleapis.com/drive/v3: the files of [folder] (all of them, as Drive lists a whole
 *   account), with q evaluated, media download, conversion to Slides, PDF export and delete.
 * - graph.microsoft.com/v1.0: the tree of [folder] as a OneDrive, with download and preview URLs
 *   on this host, and shares resolved by the share URL's last path segment (a subfolder).
 * A Google Slides file is a text file named *.gslides whose blank-line separated paragraphs are
 * its slides; a .pptx converts to one with the text of each of its slides.
 */
object CloudStandIn {

    const val MIME_PPTX = "application/vnd.openxmlformats-officedocument.presentationml.presentation"
    const val MIME_GSLIDES = "application/vnd.google-apps.presentation"
    /**
     * Every item reports this one fixed drive ID.
     */
    private const val DRIVE_ID = "standin-drive"
    private val PASSWORD = "changeit".toCharArray()

    /** The folder served, from -Dcloud.folder; an empty drive when none is named. */
    @Volatile var folder: File = File(System.getProperty("cloud.folder")
        ?: Files.createTempDirectory("empty-drive").toString())

    /** Whether Graph's listings carry download URLs; when not, the app asks for each item's. */
    @Volatile var listDownloadUrls = true
    /** "METHOD host/path" of every request, in order. */
    val calls = CopyOnWriteArrayList<String>()
    private val accessTokens = ConcurrentHashMap.newKeySet<String>()
    private val refreshTokens = ConcurrentHashMap.newKeySet<String>()
    private val devicePolls = ConcurrentHashMap<String, Int>()
    /** Drive files made by conversion: id to (name, slides). */
    private val slideCopies = ConcurrentHashMap<String, Pair<String, List<String>>>()
    private var server: HttpsServer? = null

    private class Reply(val status: Int, val type: String, val body: ByteArray)

    @Synchronized fun start() {
        if (server != null) return
        val keys = KeyStore.getInstance("PKCS12").apply {
            FileInputStream(System.getProperty("stubs.keystore")).use { load(it, PASSWORD) }
        }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, PASSWORD) }
        val tls = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/") { handle(it) }
            executor = Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
            start()
        }
    }

    /** Takes the cloud off the network, as a dropped connection does; the next Host.launch() starts it again. */
    @Synchronized fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(ex: HttpExchange) {
        val reply = try {
            val host = ex.requestHeaders.getFirst("Host").substringBefore(':')
            val path = ex.requestURI.rawPath
            val query = params(ex.requestURI.rawQuery)
            val body = ex.requestBody.readBytes()
            calls += "${ex.requestMethod} $host$path"
            val signedIn = ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ") in accessTokens
            when {
                host == "oauth2.googleapis.com" || host == "login.microsoftonline.com" ->
                    signIn(path, params(String(body)), host == "oauth2.googleapis.com")
                host == "graph.microsoft.com" && path.startsWith("/dl/") -> fileReply(itemFile(path.removePrefix("/dl/")))
                host == "graph.microsoft.com" && path.startsWith("/preview/") -> preview(itemFile(path.removePrefix("/preview/")))
                // A missing or unknown token gets 401 with a plain error string, while Drive and
                // Graph wrap errors in an object with a code and message; /dl/ and /preview/ URLs
                // need no token here.
                !signedIn -> json(401, JSONObject().put("error", "unauthorized"))
                host == "www.googleapis.com" -> drive(ex.requestMethod, path.removePrefix("/drive/v3"), query, body)
                host == "graph.microsoft.com" -> graph(ex.requestMethod, path.removePrefix("/v1.0"), query)
                else -> null
            } ?: json(404, JSONObject().put("error", "not found"))
        } catch (e: Exception) {
            json(500, JSONObject().put("error", e.toString()))
        }
        ex.responseHeaders.add("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        ex.responseBody.use { it.write(reply.body) }
    }

    // ---- Sign-in: the OAuth 2.0 device authorization grant ----

    private fun signIn(path: String, form: Map<String, String>, google: Boolean): Reply? = when {
        path.endsWith("/device/code") || path.endsWith("/devicecode") -> {
            val deviceCode = UUID.randomUUID().toString()
            devicePolls[deviceCode] = 0
            json(200, JSONObject().put("device_code", deviceCode)
                .put("user_code", (1..8).map { ('A'..'Z').random() }.joinToString(""))
                .put(if (google) "verification_url" else "verification_uri",
                    if (google) "https://www.google.com/device" else "https://microsoft.com/devicelogin")
                .put("expires_in", 600).put("interval", 1))
        }
        // client_id, client_secret and scope are ignored here, though both real token endpoints
        // require client_id.
        path.endsWith("/token") -> when (form["grant_type"]) {
            "urn:ietf:params:oauth:grant-type:device_code" -> form["device_code"].orEmpty().let { code ->
                when (devicePolls[code]) {
                    null -> oauthError("expired_token")
                    0 -> { devicePolls[code] = 1; oauthError("authorization_pending") }
                    else -> { devicePolls.remove(code); issueTokens(UUID.randomUUID().toString()) }
                }
            }
            "refresh_token" -> if (form["refresh_token"].orEmpty() in refreshTokens) issueTokens(form["refresh_token"]!!)
                else oauthError("invalid_grant")
            else -> oauthError("unsupported_grant_type")
        }
        else -> null
    }

    private fun issueTokens(refresh: String): Reply {
        val access = UUID.randomUUID().toString()
        // Issued access tokens never lapse here despite expires_in, and a refresh hands back the
        // same refresh token.
        accessTokens += access
        refreshTokens += refresh
        return json(200, JSONObject().put("access_token", access).put("refresh_token", refresh)
            .put("expires_in", 3600).put("token_type", "Bearer"))
    }

    private fun oauthError(error: String) = json(400, JSONObject().put("error", error))

    // ---- Drive v3 ----

    private class DriveFile(val id: String, val name: String, val mimeType: String, val file: File?, val slides: List<String>?)

    private fun driveFiles(): List<DriveFile> =
        folder.walk().filter { it.isFile }.map { DriveFile(idOf(it), it.name, mimeOf(it.name), it, null) }.toList() +
            slideCopies.map { (id, copy) -> DriveFile(id, copy.first, MIME_GSLIDES, null, copy.second) }

    private fun slidesOf(f: DriveFile): List<String> = f.slides ?: when (f.mimeType) {
        MIME_GSLIDES -> f.file!!.readText().split(Regex("\\n\\s*\\n")).map { it.trim() }.filter { it.isNotEmpty() }
        else -> pptxSlides(f.file!!.readBytes())
    }

    private fun drive(method: String, path: String, query: Map<String, String>, body: ByteArray): Reply? {
        if (method == "GET" && path == "/files") {
            val matches = Query(query["q"] ?: "trashed = false")
            // Files past pageSize (100 when absent) are dropped with no nextPageToken, where Drive
            // would return one for the rest.
            val files = driveFiles().filter { matches(it.mimeType) }.take(query["pageSize"]?.toInt() ?: 100)
            return json(200, JSONObject().put("files", JSONArray(files.map {
                JSONObject().put("id", it.id).put("name", it.name).put("mimeType", it.mimeType)
            })))
        }
        val m = Regex("/files/([^/]+)(/copy|/export)?").matchEntire(path) ?: return null
        val file = driveFiles().firstOrNull { it.id == m.groupValues[1] } ?: return null
        return when {
            // A converted copy has no bytes and so gets 404 here, where Drive refuses alt=media on
            // Google-native files with 403.
            method == "GET" && m.groupValues[2].isEmpty() && query["alt"] == "media" -> fileReply(file.file)
            method == "POST" && m.groupValues[2] == "/copy" -> {
                val request = JSONObject(String(body))
                if (request.optString("mimeType") != MIME_GSLIDES) return json(400, JSONObject().put("error", "unsupported conversion"))
                val id = "copy-" + UUID.randomUUID()
                // The copy keeps only the source's slide text.
                slideCopies[id] = request.optString("name", file.name) to slidesOf(file)
                json(200, JSONObject().put("id", id).put("name", slideCopies[id]!!.first).put("mimeType", MIME_GSLIDES))
            }
            // As on Drive, only Google-native files export.
            method == "GET" && m.groupValues[2] == "/export" ->
                if (file.mimeType != MIME_GSLIDES || query["mimeType"] != "application/pdf")
                    json(403, JSONObject().put("error", "Export only supports Docs Editors files."))
                else Reply(200, "application/pdf", pdf(slidesOf(file)))
            method == "DELETE" && m.groupValues[2].isEmpty() -> {
                if (slideCopies.remove(file.id) == null) file.file!!.delete()
                Reply(204, "text/plain", ByteArray(0))
            }
            else -> null
        }
    }

    /**
     * Drive's q for the terms the app sends: "mimeType contains '…'", "mimeType = '…'" and
     * "trashed = false|true", joined by or inside parentheses and by and between them.
     */
    private class Query(q: String) {
        /**
         * Any other term, such as has, in or not, throws IllegalArgumentException, which handle
         * answers with 500 where Drive answers 400.
         */
        private val clauses = q.split(Regex("\\s+and\\s+")).map { clause ->
            clause.trim().removePrefix("(").removeSuffix(")").split(Regex("\\s+or\\s+")).map { term ->
                Regex("(\\w+)\\s*(contains|=)\\s*'?([^']*)'?").matchEntire(term.trim())?.destructured
                    ?: throw IllegalArgumentException("Invalid query: $term")
            }
        }

        /**
         * A trashed term ignores the file: false matches every file and true matches none.
         */
        operator fun invoke(mimeType: String) = clauses.all { terms ->
            terms.any { (field, op, value) ->
                when (field) {
                    "mimeType" -> if (op == "contains") value in mimeType else value == mimeType
                    "trashed" -> value == "false"
                    else -> throw IllegalArgumentException("Invalid query field: $field")
                }
            }
        }
    }

    // ---- Microsoft Graph ----

    private fun graph(method: String, path: String, query: Map<String, String>): Reply? {
        val shared = Regex("/shares/u!([^/]+)/driveItem").matchEntire(path)
        if (shared != null) {
            val url = String(Base64.getUrlDecoder().decode(shared.groupValues[1]))
            val dir = File(folder, URI(url).path.trimEnd('/').substringAfterLast('/'))
            return if (dir.isDirectory) json(200, select(item(dir), query)) else null
        }
        val m = Regex("(?:/me/drive|/drives/[^/]+)/(root|items/([^/]+))(/children|/preview)?").matchEntire(path) ?: return null
        val file = if (m.groupValues[1] == "root") folder else itemFile(m.groupValues[2]) ?: return null
        return when {
            method == "GET" && m.groupValues[3] == "/children" && file.isDirectory -> {
                // Children past $top (200 when absent) are dropped with no @odata.nextLink, where
                // Graph would page on.
                val children = file.listFiles()!!.sortedBy { it.name }.take(query["\$top"]?.toInt() ?: 200)
                json(200, JSONObject().put("value", JSONArray(children.map {
                    select(item(it), query).apply { if (!listDownloadUrls) remove("@microsoft.graph.downloadUrl") }
                })))
            }
            method == "GET" && m.groupValues[3].isEmpty() -> json(200, select(item(file), query))
            method == "POST" && m.groupValues[3] == "/preview" ->
                json(200, JSONObject().put("getUrl", "https://graph.microsoft.com/preview/${idOf(file)}"))
            else -> null
        }
    }

    private fun item(f: File): JSONObject = JSONObject().put("id", idOf(f)).put("name", f.name)
        .put("parentReference", JSONObject().put("driveId", DRIVE_ID)).apply {
            if (f.isDirectory) put("folder", JSONObject().put("childCount", f.list()!!.size))
            else put("file", JSONObject().put("mimeType", mimeOf(f.name)))
                .put("@microsoft.graph.downloadUrl", "https://graph.microsoft.com/dl/${idOf(f)}")
        }

    /** Graph's $select: only the properties named. */
    private fun select(item: JSONObject, query: Map<String, String>): JSONObject {
        val names = query["\$select"]?.split(',') ?: return item
        return JSONObject().apply { names.filter { item.has(it) }.forEach { put(it, item.get(it)) } }
    }

    private fun preview(f: File?): Reply? {
        if (f == null || !f.isFile) return null
        // The preview is a bare page of the file name and, for a .pptx, its slide text.
        val slides = if (f.name.endsWith(".pptx")) pptxSlides(f.readBytes()) else emptyList()
        val html = "<html><body><h1>${f.name}</h1>" + slides.joinToString("") { "<section>$it</section>" } + "</body></html>"
        return Reply(200, "text/html; charset=utf-8", html.toByteArray())
    }

    // ---- Shared ----

    private fun idOf(f: File): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(f.relativeTo(folder).path.toByteArray())

    private fun itemFile(id: String): File? =
        runCatching { File(folder, String(Base64.getUrlDecoder().decode(id))) }.getOrNull()?.takeIf { it.exists() }

    private fun fileReply(f: File?): Reply? =
        if (f != null && f.isFile) Reply(200, mimeOf(f.name), f.readBytes()) else null

    private fun mimeOf(name: String): String = when (name.substringAfterLast('.', "").lowercase()) {
        "mp4", "m4v" -> "video/mp4"
        "webm" -> "video/webm"
        "mkv" -> "video/x-matroska"
        "mov" -> "video/quicktime"
        "jpg", "jpeg" -> "image/jpeg"
        "png" -> "image/png"
        "gif" -> "image/gif"
        "pptx" -> MIME_PPTX
        "ppt" -> "application/vnd.ms-powerpoint"
        "gslides" -> MIME_GSLIDES
        "json" -> "application/json"
        "apk" -> "application/vnd.android.package-archive"
        "txt" -> "text/plain"
        else -> "application/octet-stream"
    }

    private fun params(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun json(status: Int, body: JSONObject) = Reply(status, "application/json", body.toString().toByteArray())

    /** The text of each slide of a .pptx, in slide order. */
    private fun pptxSlides(bytes: ByteArray): List<String> {
        val slides = sortedMapOf<Int, String>()
        ZipInputStream(ByteArrayInputStream(bytes)).use { zip ->
            generateSequence { zip.nextEntry }.forEach { entry ->
                val n = Regex("ppt/slides/slide(\\d+)\\.xml").matchEntire(entry.name)?.groupValues?.get(1)?.toInt()
                    ?: return@forEach
                slides[n] = Regex("<a:t>([^<]*)</a:t>").findAll(String(zip.readBytes())).joinToString(" ") { it.groupValues[1] }
            }
        }
        return slides.values.toList()
    }

    /** A plain PDF with one page a slide: its number and its text. */
    private fun pdf(slides: List<String>): ByteArray {
        val objects = mutableListOf(
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [${slides.indices.joinToString(" ") { "${4 + 2 * it} 0 R" }}] /Count ${slides.size} >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
        )
        // Characters outside printable ASCII become '?', so non-Latin slide text is lost in the
        // export.
        slides.forEachIndexed { i, text ->
            val line = "Slide ${i + 1}: $text".map { if (it.code in 32..126) it else '?' }.joinToString("")
                .replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
            val content = "BT /F1 24 Tf 72 700 Td ($line) Tj ET"
            objects += "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] " +
                "/Resources << /Font << /F1 3 0 R >> >> /Contents ${5 + 2 * i} 0 R >>"
            objects += "<< /Length ${content.length} >>\nstream\n$content\nendstream"
        }
        val out = StringBuilder("%PDF-1.4\n")
        val offsets = objects.mapIndexed { i, o -> out.length.also { out.append("${i + 1} 0 obj\n$o\nendobj\n") } }
        val xref = out.length
        out.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { out.append(String.format("%010d 00000 n \n", it)) }
        out.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        return out.toString().toByteArray(Charsets.ISO_8859_1)
    }
}
