/*
 * Keeps one shared on-disk media cache, sized from free storage, and runs a background thread that
 * prefetches a single URL into it ahead of playback. get builds the SimpleCache with an LRU
 * evictor on first use, limited by budgetFor, and both playerFactory and the run-ahead loop read
 * and write through that same instance. startRunAhead probes the file length and bitrate, then
 * caches fixed-size chunks in order. It publishes progress in volatile fields that waitSecondsFor
 * and reserveBytesFor use to size a startup buffer. stopRunAhead cancels the writer and interrupts
 * the thread, and clear also releases the cache so the next get rebuilds it.
 */
package nz.co.ralvavia.cobratv.exoplayer

import android.content.Context
import android.os.StatFs
import android.util.Log
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheWriter
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import nz.co.ralvavia.cobratv.UrlScrub

@UnstableApi
object CobraVodCache {

    private const val TAG = "CobraVodCache"

    /**
     * This much free space must stay on the volume, because the budget is free space minus this
     * floor.
     */
    private const val FREE_FLOOR_BYTES: Long = 450 * 1024 * 1024L

    /**
     * When free space is below this, the budget is capped at TIGHT_BUDGET_BYTES instead of
     * MAX_BUDGET_BYTES.
     */
    private const val TIGHT_FREE_BYTES: Long = 1_500 * 1024 * 1024L
    private const val TIGHT_BUDGET_BYTES: Long = 400 * 1024 * 1024L
    private const val MAX_BUDGET_BYTES: Long = 6 * 1024 * 1024 * 1024L
    /**
     * Each run-ahead step caches one range of this size, and a step that yields less is treated as
     * end of file.
     */
    private const val CHUNK_BYTES: Long = 4 * 1024 * 1024L
    /**
     * Sets the target download rate relative to the media byte rate, so 4,000,000 bps media
     * (500,000 B/s) paces at 875,000 B/s.
     */
    private const val PACE_MULTIPLE = 1.75
    private const val MAX_WAIT_SECS = 300L

    /**
     * dirFor reads this on every call, but once get has built a cache, that cache keeps its
     * directory until clear.
     */
    @Volatile
    var storageOverride: File? = null

    @Volatile private var cacheDir: File? = null
    /**
     * get builds this and reuses it until clear releases it.
     */
    @Volatile private var cache: SimpleCache? = null
    @Volatile private var currentUrl: String? = null
    @Volatile private var thread: Thread? = null
    @Volatile private var writer: CacheWriter? = null
    private val running = AtomicBoolean(false)

    /**
     * These fields are reset at each run start. cachedBytes counts from offset 0, which only holds
     * while chunks are cached in order.
     */
    @Volatile var cachedBytes: Long = 0L
        private set
    @Volatile var totalBytes: Long = 0L
        private set
    /**
     * This is in bits per second, smoothed across timed chunks.
     */
    @Volatile var incomingBps: Long = 0L
        private set
    @Volatile var effectiveMediaBps: Long = 0L
        private set

    private fun dirFor(context: Context): File =
        storageOverride ?: File(context.cacheDir, "smartstream")

    /**
     * Example: with 1,000 MiB free the ceiling is 550 MiB, and since free is under 1,500 MiB the
     * budget is 400 MiB. With 400 MiB free the ceiling is negative, so the budget is 0.
     */
    private fun budgetFor(dir: File): Long {
        return try {
            var probe = dir
            // A directory that does not exist yet is measured through its parent.
            if (!probe.exists()) probe = probe.parentFile ?: probe
            val free = StatFs(probe.absolutePath).availableBytes
            val ceiling = free - FREE_FLOOR_BYTES
            // A ceiling of 32 MiB or less counts as no budget at all.
            if (ceiling <= 32L * 1024 * 1024) 0L
            else if (free < TIGHT_FREE_BYTES) minOf(ceiling, TIGHT_BUDGET_BYTES)
            else minOf(ceiling, MAX_BUDGET_BYTES)
        } catch (t: Throwable) {
            // Any failure gives a zero budget, which turns caching off.
            Log.w(TAG, "free-space check failed: ${UrlScrub.text(t.message)}")
            0L
        }
    }

    /**
     * This uses the same probe as budgetFor but returns raw available bytes, or 0 on failure.
     */
    fun freeBytes(context: Context): Long = try {
        var probe = dirFor(context)
        if (!probe.exists()) probe = probe.parentFile ?: probe
        StatFs(probe.absolutePath).availableBytes
    } catch (_: Throwable) {
        0L
    }

    fun budget(context: Context): Long = budgetFor(dirFor(context))

    /**
     * Synchronized so that concurrent first calls build only one SimpleCache. The evictor's limit
     * is fixed when the cache is built, so later changes in free space do not resize it.
     */
    @Synchronized
    fun get(context: Context): SimpleCache? {
        cache?.let { return it }
        val dir = dirFor(context)
        val budget = budgetFor(dir)
        // A null result makes playerFactory return null and startRunAhead do nothing.
        if (budget <= 0) {
            Log.i(TAG, "no disk budget here -- SmartStream disabled")
            return null
        }
        return try {
            if (!dir.exists()) dir.mkdirs()
            SimpleCache(dir, LeastRecentlyUsedCacheEvictor(budget)).also {
                cache = it
                cacheDir = dir
                Log.i(TAG, "cache ${budget / (1024 * 1024)}MB at ${dir.absolutePath}")
            }
        } catch (t: Throwable) {
            Log.w(TAG, "cache unavailable: ${UrlScrub.text(t.message)}")
            null
        }
    }

    /**
     * Player reads fall back to upstream when the cache fails, and the method returns null when no
     * cache can be built.
     */
    fun playerFactory(context: Context, upstream: DataSource.Factory): DataSource.Factory? {
        val c = get(context) ?: return null
        return CacheDataSource.Factory()
            .setCache(c)
            .setUpstreamDataSourceFactory(upstream)
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
    }

    fun startRunAhead(
        context: Context,
        url: String,
        upstream: DataSource.Factory,
        mediaBps: Long,
        durationSecs: Long,
        onProgress: (cached: Long, total: Long, bps: Long) -> Unit,
        onEnded: (completed: Boolean) -> Unit = {},
    ) {
        // Calling again for the URL already running does nothing. A different URL stops the old
        // run under the lock before this one claims running.
        val c = get(context) ?: return
        synchronized(this) {
            if (running.get() && url == currentUrl) return
            if (running.get()) stopRunAhead()
            if (!running.compareAndSet(false, true)) return
            currentUrl = url
        }
        // The progress reset happens outside the lock, after running has been claimed.
        cachedBytes = 0L
        totalBytes = 0L
        incomingBps = 0L
        effectiveMediaBps = mediaBps

        val t = Thread(
            {
                var ok = false
                try {
                    var bitrate = mediaBps
                    try {
                        // The probe opens at offset 0 only to learn the length, and closes the
                        // source at once.
                        val src = upstream.createDataSource()
                        val opened = try {
                            src.open(DataSpec.Builder().setUri(url).setPosition(0).build())
                        } finally {
                            try {
                                src.close()
                            } catch (_: Throwable) {
                            }
                        }
                        if (opened > 0L) {
                            totalBytes = opened
                            if (bitrate <= 0L && durationSecs > 0L) {
                                // Example: a 629,145,600-byte file lasting 3,600 s gives
                                // 629,145,600 × 8 / 3,600 = 1,398,101 bps.
                                bitrate = opened * 8 / durationSecs
                            }
                        }
                        effectiveMediaBps = bitrate
                        Log.i(
                            TAG,
                            "probe: total=${totalBytes / (1024*1024)}MB " +
                                "bitrate=${bitrate / 1000}kbps",
                        )
                    } catch (e: Throwable) {
                        Log.i(TAG, "probe failed: ${e.javaClass.simpleName}")
                    }

                    // This is in bytes per second, and 0 turns pacing off.
                    val paceBps = if (bitrate > 0) (bitrate / 8.0 * PACE_MULTIPLE).toLong()
                                    else 0L

                    var position = 0L
                    var errStreak = 0
                    // The loop stops on interrupt or after six failed chunks in a row.
                    while (!Thread.currentThread().isInterrupted && errStreak < 6) {
                        val chunkStart = System.currentTimeMillis()

                        val spec = DataSpec.Builder()
                            .setUri(url)
                            .setPosition(position)
                            .setLength(CHUNK_BYTES)
                            .build()

                        var thisGot = 0L
                        var timed = false
                        try {
                            // A fresh CacheDataSource is made for each chunk over the shared
                            // cache, so ranges already stored are read from disk rather than
                            // downloaded.
                            val ds = CacheDataSource.Factory()
                                .setCache(c)
                                .setUpstreamDataSourceFactory(upstream)
                                .createDataSource()
                            // base holds the chunk's start offset so the listener can turn
                            // per-chunk counts into an offset from the file start.
                            val base = position
                            val w = CacheWriter(
                                ds, spec, null,
                            ) { _: Long, cachedSoFar: Long, _: Long ->
                                thisGot = cachedSoFar
                                cachedBytes = base + cachedSoFar
                                onProgress(cachedBytes, totalBytes, incomingBps)
                            }
                            // writer is kept so stopRunAhead can cancel a blocking cache() call.
                            writer = w
                            w.cache()
                            val wallMs = System.currentTimeMillis() - chunkStart

                            // Chunks finishing within 50 ms, likely served from disk, are left out
                            // of the rate and pacing.
                            timed = wallMs > 50
                            if (timed && thisGot > 0L) {
                                // Example: 4,194,304 bytes in 2,000 ms gives 16,777,216 bps, which
                                // is then blended 3:1 with the previous rate.
                                var sample = thisGot * 8 * 1000 / wallMs
                                if (incomingBps > 0L) sample = (incomingBps * 3 + sample) / 4
                                incomingBps = sample
                            }

                            Log.i(
                                TAG,
                                "chunk at $position got=${thisGot / 1024}KB " +
                                    "in ${wallMs}ms " +
                                    "rate=${incomingBps / 1000}kbps " +
                                    "cached=${cachedBytes / (1024*1024)}MB",
                            )
                            position += CHUNK_BYTES
                        } catch (chunkErr: Throwable) {
                            // An interrupt from stopRunAhead ends the loop with no retry.
                            if (Thread.currentThread().isInterrupted) break
                            errStreak++
                            Log.i(
                                TAG,
                                "chunk at $position failed " +
                                    "(${chunkErr.javaClass.simpleName}), retry $errStreak",
                            )
                            // Backoff grows 1.2 s, 2.4 s and so on. The sixth failure sleeps 7.2
                            // s, then the loop condition ends the run.
                            try { Thread.sleep(1_200L * errStreak) }
                            catch (_: InterruptedException) { break }
                            continue
                        }
                        errStreak = 0

                        // A short chunk means the end of the file was reached.
                        if (thisGot < CHUNK_BYTES) {
                            Log.i(TAG, "end of file at $position (short chunk)")
                            ok = true
                            break
                        }
                        // The budget is recomputed from current free space on every chunk, and
                        // free space shrinks as the cache fills. The run stops at 90% of it.
                        if (cachedBytes >= (budget(context) * 0.9).toLong()) {
                            Log.i(TAG, "budget reached at ${cachedBytes / (1024*1024)}MB")
                            ok = true
                            break
                        }

                        // Keep the download pace near PACE_MULTIPLE times the media byte rate.
                        if (paceBps > 0L && timed) {
                            // Example: 4,194,304 bytes at 875,000 B/s target 4,793 ms, so a chunk
                            // that took 1,500 ms is followed by a 3,293 ms sleep.
                            val pauseMs = CHUNK_BYTES * 1000L / paceBps -
                                (System.currentTimeMillis() - chunkStart)
                            if (pauseMs > 0L) {
                                try { Thread.sleep(pauseMs) }
                                catch (_: InterruptedException) { break }
                            }
                        }
                    }
                    Log.i(
                        TAG,
                        "loop exit: interrupted=${Thread.currentThread().isInterrupted} " +
                            "attempt=$errStreak position=$position",
                    )
                } catch (e: Throwable) {
                    Log.i(
                        TAG,
                        "run-ahead ended: ${e.javaClass.simpleName} " +
                            UrlScrub.text(e.message),
                    )
                } finally {
                    // Runs on every exit, so onEnded is called exactly once. Exceptions from the
                    // callback are swallowed. Only the current run clears running: a run stopped
                    // for a new URL leaves the new run's state alone.
                    synchronized(this) {
                        if (thread === Thread.currentThread()) {
                            writer = null
                            running.set(false)
                            currentUrl = null
                        }
                    }
                    Log.i(TAG, "run-ahead stopped: ${cachedBytes / (1024*1024)}MB ok=$ok")
                    try { onEnded(ok) } catch (_: Throwable) {}
                }
            },
            "cobra-smartstream",
        )
        // As a daemon at below-normal priority, the thread neither keeps the process alive nor
        // competes evenly with playback.
        t.isDaemon = true
        t.priority = Thread.NORM_PRIORITY - 1
        thread = t
        t.start()
    }

    /**
     * This returns the seconds at the current rate to reach the reserve, or 0 with no rate sample.
     * Example: a 20,000,000-byte deficit at 8,000,000 bps gives 20 s.
     */
    fun waitSecondsFor(reserveBytes: Long): Long {
        if (incomingBps <= 0L) return 0L
        val deficit = (reserveBytes - cachedBytes).coerceAtLeast(0L)
        return deficit * 8 / incomingBps
    }

    /**
     * The reserve grows as the download rate falls below the media rate, and never exceeds 85% of
     * the budget. With no rate sample yet, it is 30 s of media. Below half the media rate with an
     * unknown duration, it is the longest wait, MAX_WAIT_SECS of media.
     */
    fun reserveBytesFor(
        context: Context,
        mediaBps: Long,
        durationSecs: Long,
        incoming: Long,
    ): Long {
        if (mediaBps <= 0L) return 0L
        val budget = budget(context)
        if (budget <= 0L) return 0L
        val ceiling = (budget * 0.85).toLong()
        if (incoming <= 0L) {
            return minOf(ceiling, mediaBps / 8 * 30L)
        }
        // Example: 4,000,000 bps media, 1,600,000 bps incoming (ratio 0.4) and 3,600 s give 5,400
        // s. That is capped to 300 s, or 150,000,000 bytes before the ceiling.
        val ratio = incoming.toDouble() / mediaBps
        val bufferSecs = when {
            ratio >= 1.0 -> 3L
            ratio >= 0.8 -> 60L
            ratio >= 0.5 -> 240L
            durationSecs <= 0L -> MAX_WAIT_SECS
            else -> (durationSecs * (mediaBps - incoming) / incoming)
                .coerceAtMost(MAX_WAIT_SECS)
        }
        return minOf(ceiling, bufferSecs * (mediaBps / 8))
    }

    /**
     * Nulling thread here makes the old thread's finally skip its reset, so state claimed by a new
     * run is left alone. Clearing running lets startRunAhead's compareAndSet succeed.
     */
    fun stopRunAhead() {
        try { writer?.cancel() } catch (_: Throwable) {}
        try { thread?.interrupt() } catch (_: Throwable) {}
        writer = null
        thread = null
        running.set(false)
    }

    fun isRunning(): Boolean = running.get()

    @Synchronized
    fun clear() {
        stopRunAhead()
        // After release, the next get builds a new cache with a fresh budget.
        try { cache?.release() } catch (_: Throwable) {}
        cache = null
    }
}
