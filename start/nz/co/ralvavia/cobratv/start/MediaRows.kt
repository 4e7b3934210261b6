/*
 * Serves MediaStore queries from rows kept in memory. add stores rows per kind and, the first
 * time, sets this provider up under MediaStore's authority. query picks the video or audio rows by
 * the URI path and sorts them, and openTypedAssetFile draws a thumbnail for a row found by id. The
 * rows sit in the companion, so every query sees all rows added so far.
 */
package nz.co.ralvavia.cobratv.start

import android.content.ContentProvider
import android.content.ContentValues
import android.content.res.AssetFileDescriptor
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.Color
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import org.robolectric.Robolectric

/**
 * Stand-in for the device's MediaStore (a host): the rows a `media` step gives, served under the
 * "media" authority and sorted as the query asks (one "column DESC" or "column ASC").
 */
class MediaRows : ContentProvider() {
    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sortOrder: String?): Cursor {
        // Any URI without a "video" segment reads the audio rows.
        val kind = if (uri.pathSegments.contains("video")) "video" else "audio"
        var list = rows[kind].orEmpty()
        if (sortOrder != null) {
            // Only the first column and its direction are used, e.g. "date_added DESC"; with no
            // direction, ASC.
            val (col, dir) = sortOrder.trim().split(Regex("\\s+")).let { it[0] to it.getOrElse(1) { "ASC" } }
            // Values that are not numbers sort as 0; DESC is the ascending order reversed, ties
            // included.
            list = list.sortedBy { (it[col] as? Number)?.toLong() ?: 0L }
            if (dir.equals("DESC", true)) list = list.reversed()
        }
        val cols = projection ?: arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA)
        // A column a row lacks comes out null.
        return MatrixCursor(cols).apply { list.forEach { r -> addRow(cols.map { r[it] }) } }
    }

    /** The item's thumbnail, as the media store serves it: a picture of the row's "thumb" colour. */
    override fun openTypedAssetFile(uri: Uri, mimeTypeFilter: String, opts: Bundle?): AssetFileDescriptor? {
        val id = uri.lastPathSegment?.toLongOrNull() ?: return null
        // Searches every kind; the first row with that _id wins.
        val row = rows.values.flatten().firstOrNull { (it[MediaStore.MediaColumns._ID] as? Number)?.toLong() == id } ?: return null
        val file = File.createTempFile("thumb", ".png")
        // "thumb" is taken as an ARGB colour int; a row without one gives a grey image.
        val bitmap = Bitmap.createBitmap(96, 54, Bitmap.Config.ARGB_8888).apply { eraseColor((row["thumb"] as? Number)?.toInt() ?: Color.GRAY) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length())
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    companion object {
        private val rows = HashMap<String, List<Map<String, Any?>>>()
        private var registered = false

        fun add(kind: String, list: List<Map<String, Any?>>) {
            if (!registered) { Robolectric.setupContentProvider(MediaRows::class.java, MediaStore.AUTHORITY); registered = true }
            // Rows accumulate: another add for the same kind appends to the earlier ones.
            rows[kind] = rows[kind].orEmpty() + list
        }
    }
}
