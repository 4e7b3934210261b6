package nz.co.ralvavia.cobratv

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import java.io.File
import java.io.FileOutputStream

/**
 * Poster frames for recordings. A grab opens a video decoder, so it goes through
 * [VideoDecoderGate]: a refused grab answers false at once instead of competing with a player.
 */
object FrameGrabber {
    /** Writes a still frame of the recording at [path] to [jpg] as a JPEG; true if it did. */
    fun poster(context: Context, path: String, jpg: File): Boolean {
        if (!VideoDecoderGate.tryGrab()) return false
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(path)
            // A frame a few seconds in is past the black lead-in of most recordings; a shorter
            // recording falls back to its first frame.
            val frame: Bitmap = retriever.getFrameAtTime(5_000_000L)
                ?: retriever.getFrameAtTime(0L)
                ?: return false
            // Written under a temp name and renamed, so a half-written poster is never cached.
            val tmp = File(jpg.parentFile, ".${jpg.name}.tmp")
            FileOutputStream(tmp).use { frame.compress(Bitmap.CompressFormat.JPEG, 80, it) }
            return tmp.renameTo(jpg) && jpg.length() > 0L
        } catch (_: Throwable) {
            return false
        } finally {
            runCatching { retriever.release() }
            VideoDecoderGate.endGrab()
        }
    }
}
