// The groupware stand-in's (GwStandIn) file endpoints: the multipart upload the upload screen
// posts (moblAppsUpload), the download of what was stored, and the app package the update
// downloads. Uploaded files are kept in memory by id and served back on request.
package stubs.gw

import org.json.JSONObject
import java.nio.charset.StandardCharsets
import java.util.Collections

object FileEndpoints : GwModule {
    const val UPLOAD = "/ekp/service/file/moblAppsUpload"
    const val DOWNLOAD = "/ekp/service/file/download/"
    const val APP = "/ekp/service/file/app/"

    /** One stored file: what the app posted with it (mode, moduleName, folderId) and its content. */
    class StoredFile(val id: String, val name: String, val fields: Map<String, String>, val data: ByteArray)

    val files: MutableList<StoredFile> = Collections.synchronizedList(ArrayList())

    override fun install(server: GwStandIn) {
        server.handle(UPLOAD) { upload(server, it) }
        server.handlePrefix(DOWNLOAD) { download(server, it, DOWNLOAD) }
        server.handlePrefix(APP) { download(server, it, APP) }
    }

    /** Puts a file where the download endpoints serve it; returns its path on the mobile domain. */
    fun store(name: String, data: ByteArray, prefix: String = DOWNLOAD): String {
        val file = StoredFile((files.size + 1).toString(), name, mapOf("prefix" to prefix), data)
        files.add(file)
        return prefix + file.id + "/" + name
    }

    private fun reply(code: String, message: String): GwReply {
        val xml = "<response><result>$code</result><resultMsg>${escape(message)}</resultMsg></response>"
        return GwReply(200, "text/xml; charset=utf-8", xml.toByteArray(StandardCharsets.UTF_8))
    }

    private fun escape(text: String) =
        text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    private fun utf8(latin1: String) = String(latin1.toByteArray(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8)

    private fun upload(server: GwStandIn, request: GwRequest): GwReply {
        if (request.method != "POST") return reply("90", "POST only")
        if (server.state.sessionOf(request) == null) return reply("99", "Not logged in")
        val contentType = request.headers.entries.firstOrNull { it.key.equals("Content-Type", true) }?.value?.firstOrNull() ?: ""
        val boundary = contentType.substringAfter("boundary=", "").trim('"')
        if (boundary.isEmpty()) return reply("91", "No multipart body")
        val fields = LinkedHashMap<String, String>()
        var fileName: String? = null
        var fileData: ByteArray? = null
        // the body read one char a byte (ISO-8859-1), so the file part keeps the bytes it came with;
        // the part heads and the text fields are UTF-8
        for (part in String(request.bytes, StandardCharsets.ISO_8859_1).split("--$boundary")) {
            val head = utf8(part.substringBefore("\r\n\r\n", ""))
            if (head.isEmpty()) continue
            val content = part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
            val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: continue
            val partFile = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
            if (partFile != null) {
                fileName = partFile
                fileData = content.toByteArray(StandardCharsets.ISO_8859_1)
            } else {
                fields[name] = utf8(content)
            }
        }
        if (fileName == null || fileData == null) return reply("92", "No file part")
        if (fields["mode"] != "mobileAppsUpload") return reply("93", "Unknown mode")
        val id = (files.size + 1).toString()
        files.add(StoredFile(id, fileName, fields, fileData))
        val message = JSONObject()
            .put("fileId", id)
            .put("fileName", fileName)
            .put("fileSize", fileData.size)
            .put("moduleName", fields["moduleName"] ?: "")
            .put("folderId", fields["folderId"] ?: "")
            .put("url", DOWNLOAD + id + "/" + fileName)
        return reply("00", message.toString())
    }

    private fun download(server: GwStandIn, request: GwRequest, prefix: String): GwReply {
        val id = request.path.removePrefix(prefix).substringBefore('/')
        val file = files.firstOrNull { it.id == id } ?: return GwReply.notFound(request.path)
        if (prefix == DOWNLOAD && server.state.sessionOf(request) == null) {
            return GwReply.html("<html><body>Not logged in</body></html>", 403)
        }
        val type = if (file.name.endsWith(".apk")) "application/vnd.android.package-archive" else "application/octet-stream"
        return GwReply.bytes(file.data, type)
    }
}
