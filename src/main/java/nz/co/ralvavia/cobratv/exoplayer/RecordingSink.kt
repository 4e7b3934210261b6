package nz.co.ralvavia.cobratv.exoplayer

import androidx.media3.datasource.DataSink
import androidx.media3.datasource.DataSpec
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Writes the incoming MPEG-TS bytes to a file on disk — and can do it WITHOUT a
 * going recording: while stopped, the last [replayBudgetBytes] are kept in a
 * RAM ring so pressing record can rewind into the recently-played past ("rec
 * what you just watched"), then every write streams on to the file.
 *
 * Zero bookkeeping per byte: we write exactly what the upstream source gave us.
 *
 * Thread-safe.
 */
class RecordingSink(replayBytes: Int = 0) {
    private val lock = Any()
    private var out: FileOutputStream? = null
    private var target: File? = null

    private var written = 0L
    private var failure: String? = null
    /** Bytes written at the last free-space check — checked every 16 MiB. */
    private var lastSpaceCheck = 0L

    // Pre-record replay ring, capped by the budget.
    // Unused (budget 0) → zero memory, zero copies.
    private var replayBudget = replayBytes.coerceAtLeast(0)
    private var replaySize = 0
    private class Chunk(val bytes: ByteArray)
    private val replay = ArrayDeque<Chunk>()

    /** The [DataSink] that receives the stream bytes. */
    val dataSink: DataSink =
        object : DataSink {
            /**
             * Nothing to open: the file's lifetime follows start() and stop(), not the source.
             */
            override fun open(dataSpec: DataSpec) {}

            override fun write(
                buffer: ByteArray,
                offset: Int,
                length: Int,
            ) {
                synchronized(lock) {
                    val o = out
                    if (o != null) {
                        try {
                            o.write(buffer, offset, length)
                            written += length
                            // Free-space guard every 16 MiB: the recording stops
                            // *cleanly* before the disk fills.
                            if (written - lastSpaceCheck >= 16 * 1024 * 1024L) {
                                lastSpaceCheck = written
                                // With no target the guard never trips; otherwise under 300 MiB
                                // free stops the file.
                                if ((target?.usableSpace ?: Long.MAX_VALUE) < 300L * 1024 * 1024) {
                                    failure = "low_space"
                                    // Once out is null, later writes fall through to the replay
                                    // ring while target and written remain for stop().
                                    closeLocked()
                                }
                            }
                        } catch (t: Throwable) {
                            // Disk full / unmounted stick mid-stream: stop the
                            // recording right here.
                            failure = t.message ?: "write failed"
                            closeLocked()
                        }
                        return
                    }
                    // Stopped: keep the last budget bytes for "replay before".
                    if (replayBudget > 0 && length > 0) {
                        // The slice is copied because the caller owns buffer; only bytes offset
                        // until offset + length are kept.
                        replay.addLast(Chunk(buffer.copyOfRange(offset, offset + length)))
                        replaySize += length
                        // Eviction drops whole chunks, so the ring can sit below budget. For
                        // example, with a budget of 100 and chunks of 60 and 60, the size reaches
                        // 120 and the first chunk goes, leaving 60. A single chunk larger than the
                        // budget empties the ring.
                        while (replaySize > replayBudget && replay.isNotEmpty()) {
                            replaySize -= replay.removeFirst().bytes.size
                        }
                    }
                }
            }

            override fun close() {
                // Upstream close only flushes, so the recording outlives a source reopen.
                synchronized(lock) { runCatching { out?.flush() } }
            }
        }

    val isRecording: Boolean get() = synchronized(lock) { out != null }

    val bytesWritten: Long get() = synchronized(lock) { written }

    val path: String? get() = synchronized(lock) { target?.absolutePath }

    @Throws(IOException::class)
    fun start(file: File): String =
        synchronized(lock) {
            // While recording, the file argument is ignored and the current path is returned.
            if (out != null) return target!!.absolutePath // already recording
            file.parentFile?.mkdirs()
            // Open FIRST, emit SECOND: if the file can't be opened, nothing
            // has been written yet and the sink simply stays in replay mode.
            val stream = FileOutputStream(file)
            var prefixed = 0L
            // Instant clip: the replayed past goes at the head of the file. A failed write closes
            // and removes the file, and the sink stays in replay mode.
            try {
                for (chunk in replay) {
                    stream.write(chunk.bytes)
                    prefixed += chunk.bytes.size
                }
            } catch (e: IOException) {
                runCatching { stream.close() }
                file.delete()
                throw e
            }
            replay.clear()
            replaySize = 0
            // Committed.
            out = stream
            target = file
            // Counting starts after the replayed head, so bytesWritten includes it and the next
            // space check comes 16 MiB of live bytes later.
            written = prefixed
            lastSpaceCheck = prefixed
            failure = null
            file.absolutePath
        }

    /** Bytes currently held by the pre-record replay ring. */
    val replayBuffered: Int get() = synchronized(lock) { replaySize }

    /** Size of the replay ring — the oldest bytes go if the budget shrinks.
     * Zero = off, dropping what's held. */
    var replayBudgetBytes: Int
        get() = synchronized(lock) { replayBudget }
        set(value) {
            synchronized(lock) {
                replayBudget = value.coerceAtLeast(0)
                while (replaySize > replayBudget && replay.isNotEmpty()) {
                    replaySize -= replay.removeFirst().bytes.size
                }
            }
        }

    /** Milliseconds the replay ring currently holds, as measured by
     * [TsProbe.spanMs] over the buffered chunks. */
    val replayBufferedMs: Long
        get() = TsProbe.spanMs(
                synchronized(lock) { replay.map { it.bytes } },
            )

    /** Stop the active recording; returns bytes written. */
    fun stop(): Long =
        synchronized(lock) {
            val total = written
            closeLocked()
            // A 0-byte file is useless.
            if (target != null && total == 0L) runCatching { target!!.delete() }
            target = null
            total
        }

    /** Error text from a mid-stream failure (disk full), once — cleared after
     * read. */
    fun takeFailure(): String? =
        synchronized(lock) {
            val f = failure
            failure = null
            f
        }

    fun release() {
        synchronized(lock) {
            closeLocked()
            replay.clear()
            replaySize = 0
            target = null
        }
    }

    /**
     * Caller holds lock; target and failure are left for stop() and takeFailure().
     */
    private fun closeLocked() {
        runCatching { out?.flush() }
        runCatching { out?.close() }
        out = null
    }
}
