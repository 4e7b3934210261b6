package nz.co.ralvavia.cobratv.start

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import org.robolectric.Robolectric

/**
 * Stand-in for the device's MediaStore (a host): the rows a `media` step gives, served under the
 * "media" authority and sorted as the query asks (one "column DESC" or "column ASC").
 */
class MediaRows : ContentProvider() {
    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sortOrder: String?): Cursor {
        val kind = if (uri.pathSegments.contains("video")) "video" else "audio"
        var list = rows[kind].orEmpty()
        if (sortOrder != null) {
            val (col, dir) = sortOrder.trim().split(Regex("\\s+")).let { it[0] to it.getOrElse(1) { "ASC" } }
            list = list.sortedBy { (it[col] as? Number)?.toLong() ?: 0L }
            if (dir.equals("DESC", true)) list = list.reversed()
        }
        val cols = projection ?: arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA)
        return MatrixCursor(cols).apply { list.forEach { r -> addRow(cols.map { r[it] }) } }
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
            rows[kind] = rows[kind].orEmpty() + list
        }
    }
}
