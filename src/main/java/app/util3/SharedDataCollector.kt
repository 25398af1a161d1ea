/*
 * Turns an Android share intent into a list of ShareData records and a JSON summary. handleIntent
 * binds resolver from the context and clears items. For text it adds one URL or TEXT item. For
 * streams it picks a MIME type and adds either a thumbnail item (image or video, with a 100x100
 * JPEG thumbnail in Base64) or a plain file item. buildSharedInfo serialises items, and
 * filterSelectedFiles narrows them to the user's selection by name. All state lives in this
 * singleton (handled, items, resolver), so resolver must be set before any helper that queries it
 * runs.
 */
package app.util3

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.Base64
import app.plugin.SharePlugin
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.MalformedURLException
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

object SharedDataCollector {
    /**
     * Becomes true once a SEND or SEND_MULTIPLE intent is seen and is reset only by clear(), so
     * later calls with other actions still return true.
     */
    var handled: Boolean = false
    private var items: MutableList<ShareData> = mutableListOf()

    /**
     * Reading this before handleIntent or the contentResolver setter assigns it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var resolver: ContentResolver

    // resolver and buildSharedInfo() under the names the activity uses
    var contentResolver: ContentResolver
        get() = resolver
        set(value) { resolver = value }
    /**
     * Rebuilds the JSON on every read, so it reflects items as they are at that moment.
     */
    val sharedInfo: JSONObject get() = buildSharedInfo()

    /**
     * Lets Java callers reach the object itself through a static method.
     */
    @JvmStatic
    fun getInstance(): SharedDataCollector = this

    // Intent 파싱
    fun handleIntent(intent: Intent?, context: Context): Boolean {
        resolver = context.contentResolver
        // A null intent returns before items.clear(), so items and handled keep whatever the
        // previous call left.
        if (intent == null) return handled

        val action = intent.action
        val type = intent.type

        // 기존 items 초기화
        items.clear()

        if (Intent.ACTION_SEND == action) {
            handled = true
            // Only these three MIME types take the text path; any other type, including null or
            // text/html, falls through to the stream branch.
            if (type != null && (type == "text/*" || type == "text/plain" || type == "text/location")) {
                // 텍스트 / URL
                val text = intent.getStringExtra(Intent.EXTRA_TEXT) ?: ""
                FileLogger.writeLog(LogTypeGroup.SHARE,"createTextData()")

                // Empty text adds no item, but the call still reports true.
                if (text.isEmpty()) return handled

                var isUrl = true
                try {
                    URL(text)
                } catch (e: MalformedURLException) {
                    FileLogger.writeLog(LogTypeGroup.SHARE,e.toString())
                    isUrl = false
                }

                items.add(
                    ShareData(
                        type = if (isUrl) ShareContentType.URL else ShareContentType.TEXT,
                        text = text
                    )
                )
            } else {
                val uri = intent.getParcelableExtra<Uri?>(Intent.EXTRA_STREAM)
                if (uri != null && !isAppPrivateFile(uri, context)) {
                    FileLogger.writeLog(LogTypeGroup.SHARE,"uri = $uri")
                    val finalType = resolver.getType(uri) ?: type ?: ""
                    FileLogger.writeLog(LogTypeGroup.SHARE,"최종 mime = $finalType")

                    if (finalType.startsWith("image/")) {
                        addImageData(uri, loadThumbnail(uri))
                    } else if (finalType.startsWith("video/")) {
                        addImageData(uri, loadVideoThumbnail(uri))
                    } else {
                        addFileData(uri)
                    }
                }
            }
        } else if (Intent.ACTION_SEND_MULTIPLE == action) {
            handled = true
            val uriList = intent.getParcelableArrayListExtra<Uri?>(Intent.EXTRA_STREAM)
            // Nulls and private files are dropped, and the intent's single overall type serves as
            // the fallback MIME type for every URI.
            uriList?.filterNotNull()?.filterNot { isAppPrivateFile(it, context) }?.forEach { uri ->
                FileLogger.writeLog(LogTypeGroup.SHARE,"-------------------------")
                FileLogger.writeLog(LogTypeGroup.SHARE,"uri = $uri")
                val finalType = resolver.getType(uri) ?: type ?: ""
                FileLogger.writeLog(LogTypeGroup.SHARE,"최종 mime = $finalType")

                if (finalType.startsWith("image/")) {
                    addImageData(uri, loadThumbnail(uri))
                } else if (finalType.startsWith("video/")) {
                    addImageData(uri, loadVideoThumbnail(uri))
                } else {
                    addFileData(uri)
                }
            }
        }

        return handled
    }

    fun getItems(): List<ShareData> {
        return items
    }

    private fun isAppPrivateFile(uri: Uri, context: Context): Boolean {
        // Only file-scheme URIs are checked; content URIs are never treated as private.
        if (!ContentResolver.SCHEME_FILE.equals(uri.scheme, ignoreCase = true)) return false
        // A file URI without a path is treated as private and skipped.
        val path = uri.path ?: return true
        val inside = try {
            val target = File(path).canonicalPath
            val base = File(context.applicationInfo.dataDir).canonicalPath
            // Canonical paths resolve ".." and symlinks. The separator suffix keeps a sibling such
            // as ".../app2" from matching a base of ".../app".
            target == base || target.startsWith(base + File.separator)
        } catch (e: Exception) {
            FileLogger.writeLog(LogTypeGroup.SHARE,e.toString())
            // If the paths cannot be resolved, the URI is treated as private.
            true
        }
        if (inside) {
            FileLogger.writeLog(LogTypeGroup.SHARE,"skip uri = $uri")
        }
        return inside
    }

    fun buildSharedInfo(): JSONObject {
        FileLogger.writeLog(LogTypeGroup.SHARE,"createSharedInfo()")
        val sharedInfo = JSONObject()
        try {
            val bodyArr = JSONArray()

            for (i in items) {
                val item = JSONObject()
                when (i.type) {
                    ShareContentType.URL, ShareContentType.TEXT -> {
                        // Each item overwrites sharedType, so the last item decides it. An empty
                        // items list yields no sharedType key and an empty body.
                        sharedInfo.put("sharedType", "text")
                        if (i.type == ShareContentType.TEXT) {
                            item.put("text", i.text)
                        } else {
                            item.put("url", i.text)
                        }
                    }

                    ShareContentType.THUMBNAIL -> {
                        sharedInfo.put("sharedType", "file")
                        item.put("name", i.name)
                        item.put("ext", i.ext)
                        item.put("size", i.byteSize)
                        // The thumbnail key appears only when encoding produced data.
                        if (!i.base64Data.isNullOrEmpty()) {
                            item.put("thumbnail", i.base64Data)
                        }
                    }

                    ShareContentType.FILE -> {
                        sharedInfo.put("sharedType", "file")
                        item.put("name", i.name)
                        item.put("ext", i.ext)
                        item.put("size", i.byteSize)
                    }
                }
                bodyArr.put(item)
            }

            sharedInfo.put("body", bodyArr)
        } catch (e: Exception) {
            FileLogger.writeLog(LogTypeGroup.SHARE,e.toString())
        }

        return sharedInfo
    }

    fun filterSelectedFiles(selectedList: List<*>?): List<ShareData> {
        FileLogger.writeLog(LogTypeGroup.SHARE,"filterSelectFile()")
        FileLogger.writeLog(LogTypeGroup.SHARE,"dataList = $items")
        FileLogger.writeLog(LogTypeGroup.SHARE,"selectedList = $selectedList")

        // 선택된 파일이 없으면 전체 비움
        if (selectedList.isNullOrEmpty()) {
            FileLogger.writeLog(LogTypeGroup.SHARE,"selectedList isNullOrEmpty")
            // Returns the emptied backing list itself rather than a new one.
            items.clear()
            return items
        }

        // 유저 선택 파일 처리 (name 기준 매칭)
        val finalList: MutableList<ShareData> = mutableListOf()
        for (selected in selectedList) {
            // Every element must be a SharePlugin.ShareFileItem; any other element makes this cast
            // throw.
            val selectedName = (selected as SharePlugin.ShareFileItem).name

            // 선택된 name과 일치하는 아이템 찾기
            val matched = items.firstOrNull { item ->
                FileLogger.writeLog(LogTypeGroup.SHARE,"$selectedName == ${item.name}")
                // Takes the first item with an equal name. Two items sharing a name leave the
                // second unreachable, and selecting one name twice adds the same item twice.
                selectedName == item.name
            }

            if (matched != null) {
                finalList.add(matched)
            }
        }

        // 최종 결과 저장
        items = finalList

        // items now refers to finalList, so a list returned earlier by getItems no longer tracks
        // later changes.
        items.forEachIndexed { index, item ->
            FileLogger.writeLog(LogTypeGroup.SHARE,"[$index] ${item.name} ${item.byteSize}")
        }

        return items
    }

    private fun addImageData(uri: Uri, thumbnail: Bitmap?) {
        FileLogger.writeLog(LogTypeGroup.SHARE,"createImageData()")

        if (thumbnail == null) {
            FileLogger.writeLog(LogTypeGroup.SHARE,"thumbnail == null")
        }

        val (name, originByteSize) = getMetaData(resolver, uri)

        // Entries whose size is zero or unknown are dropped entirely, even if a thumbnail was
        // made.
        if (originByteSize <= 0) return

        // 썸네일 추가
        var bitmapSize = 0
        var encoded = ""

        if (thumbnail != null) {
            val stream = ByteArrayOutputStream()
            // JPEG at quality 60 keeps the Base64 payload small.
            thumbnail.compress(Bitmap.CompressFormat.JPEG, 60, stream)
            val arr = stream.toByteArray()
            bitmapSize = arr.size

            if (arr.isNotEmpty()) {
                // Base64.DEFAULT inserts line breaks into the encoded text.
                encoded = Base64.encodeToString(arr, Base64.DEFAULT)
            }
        }

        FileLogger.writeLog(LogTypeGroup.SHARE,"thumbnail bitmapArray = $bitmapSize")
        FileLogger.writeLog(LogTypeGroup.SHARE,"thumbnail size = ${bitmapSize / 1024} KB")
        FileLogger.writeLog(LogTypeGroup.SHARE,"originSize = ${originByteSize}")

        // kbSize uses integer division, so 2047 bytes gives 1.
        val image = ShareData(
            uri = uri,
            type = ShareContentType.THUMBNAIL,
            name = name,
            ext = CommonUtil.getFileExtension(name),
            byteSize = originByteSize,
            kbSize = (originByteSize / 1024).toInt(),
            filePath = getPathFromUri(resolver, uri),
            base64Data = encoded,
        )
        items.add(image)
    }

    private fun addFileData(uri: Uri) {
        FileLogger.writeLog(LogTypeGroup.SHARE,"getFileData() uri = $uri")
        val (name, byteSize) = getMetaData(resolver, uri)

        if (byteSize <= 0) return

        items.add(
            ShareData(
                uri = uri,
                type = ShareContentType.FILE,
                name = name,
                ext = CommonUtil.getFileExtension(name),
                byteSize = byteSize,
                filePath = getPathFromUri(resolver, uri)
            )
        )
    }

    fun clear() {
        handled = false
        items.clear()
    }

    /**
     * Decodes the whole image from a read-only descriptor, then hands it to extractThumbnail,
     * which scales and centre-crops to 100x100.
     */
    private fun loadThumbnail(uri: Uri): Bitmap? {
        var input: ParcelFileDescriptor? = null
        var bitmap: Bitmap? = null

        try {
            input = resolver.openFileDescriptor(uri, "r")
            bitmap = BitmapFactory.decodeFileDescriptor(input?.fileDescriptor)
        } catch (e: Exception) {
            FileLogger.writeLog(LogTypeGroup.SHARE,e.toString())
        } finally {
            // The descriptor is closed in finally, after decoding, whether or not decoding threw.
            input?.close()
        }

        return ThumbnailUtils.extractThumbnail(
            bitmap,
            100,
            100
        )
    }

    private fun loadVideoThumbnail(uri: Uri): Bitmap? {
        val path = getPathFromUri(resolver, uri)
        // Video thumbnails need a filesystem path from the DATA column. Without one there is no
        // thumbnail, but addImageData still adds the item.
        if (path.isEmpty()) return null

        val bitmap = ThumbnailUtils.createVideoThumbnail(
            path,
            MediaStore.Video.Thumbnails.FULL_SCREEN_KIND
        )

        return ThumbnailUtils.extractThumbnail(
            bitmap,
            100,
            100
        )
    }

    @JvmStatic
    fun getMetaData(cr: ContentResolver, uri: Uri): Pair<String, Long> {
        FileLogger.writeLog(LogTypeGroup.SHARE,"getMetaData uri: $uri")
        var name = ""
        var byteSize = 0L

        if (uri.toString().startsWith("file://")) {
            val file = File(uri.path)
            FileLogger.writeLog(LogTypeGroup.SHARE,"file.size = ${file.length()}")
            FileLogger.writeLog(LogTypeGroup.SHARE,"file.name = ${file.name}")

            return Pair(file.name, file.length())
        } else {
            // 1. Query로 시도 → 파일명 검색
            val cursor: Cursor? = try {
                cr.query(uri, null, null, null, null, null)
            } catch (e: Exception) {
                FileLogger.writeLog(LogTypeGroup.SHARE,e.toString())
                null
            }

            // Only the first row is read. DISPLAY_NAME gives the name and SIZE, when not null, is
            // parsed into bytes.
            cursor?.use { c ->
                if (c.moveToFirst()) {
                    val nameIndex = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    name = c.getString(nameIndex)
                    FileLogger.writeLog(LogTypeGroup.SHARE,"Display Name: $name")

                    val sizeIndex = c.getColumnIndex(OpenableColumns.SIZE)
                    if (!c.isNull(sizeIndex)) {
                        byteSize = c.getString(sizeIndex).toLong()
                    }
                }
            }

            // When the query already supplied both a name and a positive size, the descriptor
            // fallbacks are skipped.
            if (name.isNotEmpty() && byteSize > 0) {
                return Pair(name, byteSize)
            }

            // 1-1. 명시적 이름을 가져오지 못한 경우 → uri에서 추출
            if (name.isEmpty()) {
                name = uri.toString().substring(uri.toString().lastIndexOf("/") + 1)
            }

            // 2. openFileDescriptor 로 시도
            try {
                // statSize is -1 when the descriptor is not a regular file, which leaves byteSize
                // non-positive for the next attempt.
                cr.openFileDescriptor(uri, "r")?.use {
                    byteSize = it.statSize
                }
            } catch (e: Exception) {
                FileLogger.writeLog(LogTypeGroup.SHARE,e.toString())
            }

            if (name.isNotEmpty() && byteSize > 0) {
                return Pair(name, byteSize)
            }

            // 3. openAssetFileDescriptor 로 시도
            try {
                cr.openAssetFileDescriptor(uri, "r")?.use {
                    // declaredLength can be AssetFileDescriptor.UNKNOWN_LENGTH (-1), so the result
                    // may still be non-positive.
                    byteSize = it.declaredLength
                }
            } catch (e: Exception) {
                FileLogger.writeLog(LogTypeGroup.SHARE,e.toString())
            }
        }

        // 4. 그래도 실패하면 빈 결과
        return Pair(name, byteSize)

    }

    /**
     * Reads the legacy DATA column from the first row and returns an empty string when the query
     * fails, returns no row or lacks the column.
     */
    private fun getPathFromUri(resolver: ContentResolver, uri: Uri): String {
        FileLogger.writeLog(LogTypeGroup.SHARE,"getPathFromUri uri = $uri")

        val cursor = try {
            resolver.query(uri, null, null, null, null)
        } catch (e: Exception) {
            FileLogger.writeLog(LogTypeGroup.SHARE,e.toString())
            null
        }

        var path = ""
        cursor?.use {
            if (it.moveToNext()) {
                val index = it.getColumnIndex(MediaStore.Images.ImageColumns.DATA)
                if (index >= 0) path = it.getString(index)!!
            }
            FileLogger.writeLog(LogTypeGroup.SHARE,"path = $path")
        }

        return path
    }
}
