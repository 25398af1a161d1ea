// Stand-ins for two of the phone's own providers, which Robolectric does not have, answering from
// files on this machine: the media store (authority "media": image and video rows of _id, _data and
// date_added, and the videos' thumbnails) and the downloads documents provider, whose addresses
// (content://…/document/<id>, no file name in the path) the system picker and sharing apps hand out.
package devicestubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.File

/** Files on this machine as the phone's media store lists them; the order they are added in stands for date_added. */
class MediaStoreStandIn : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        for (table in listOf("images_media", "video_media")) db.execSQL("CREATE TABLE $table (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, date_added INTEGER)")
        db.execSQL("CREATE TABLE video_thumbnails (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, video_id INTEGER, kind INTEGER)")
        return true
    }

    /** Adds a file as an image or a video (by its type), a video with its MINI_KIND thumbnail if given; returns its address. */
    fun add(file: File, thumbnail: File? = null): Uri {
        val video = typeOf(file).startsWith("video/")
        val base = if (video) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val id = db.insert(table(base), null, ContentValues().apply { put("_data", file.path); put("date_added", System.nanoTime()) })
        if (thumbnail != null) db.insert("video_thumbnails", null, ContentValues().apply {
            put("_data", thumbnail.path); put("video_id", id); put("kind", MediaStore.Video.Thumbnails.MINI_KIND)
        })
        return Uri.withAppendedPath(base, id.toString())
    }

    /** external/images/media, external/video/media or external/video/thumbnails, with a row id after it if any. */
    private fun table(uri: Uri) = uri.pathSegments[1] + "_" + uri.pathSegments[2]

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        val id = uri.pathSegments.getOrNull(3)
        val where = listOfNotNull(selection?.let { "($it)" }, id?.let { "_id=?" }).joinToString(" AND ").ifEmpty { null }
        return db.query(table(uri), projection, where, (args.orEmpty().toList() + listOfNotNull(id)).toTypedArray(), null, null, sort)
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException()
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = throw UnsupportedOperationException()
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = throw UnsupportedOperationException()
}

/**
 * The downloads documents provider: each added file of this machine is a document, named from the file and sized
 * as it was when added; like the phone's downloads list, it still lists a document whose file has gone since, and
 * opening that one fails.
 */
class DocumentsStandIn : ContentProvider() {
    private val files = ArrayList<Pair<File, Long>>()

    fun add(file: File): Uri {
        files.add(file to file.length())
        return Uri.parse("content://$AUTHORITY/document/${files.size}")
    }

    private fun entryOf(uri: Uri) = files[uri.lastPathSegment!!.toInt() - 1]

    private fun fileOf(uri: Uri) = entryOf(uri).first

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        val (file, size) = entryOf(uri)
        val columns = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        return MatrixCursor(columns).apply {
            addRow(columns.map { when (it) { OpenableColumns.DISPLAY_NAME -> file.name; OpenableColumns.SIZE -> size; else -> null } })
        }
    }

    override fun getType(uri: Uri): String = typeOf(fileOf(uri))

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException()
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = throw UnsupportedOperationException()
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = throw UnsupportedOperationException()

    companion object {
        const val AUTHORITY = "com.android.providers.downloads.documents"
    }
}

/** A file's type from its extension, as the phone's providers give it. */
private fun typeOf(file: File) = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase()) ?: "application/octet-stream"
