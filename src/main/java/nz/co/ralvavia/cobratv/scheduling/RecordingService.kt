/*
 * Runs scheduled recordings as a foreground service: each start intent carries a schedule id,
 * which is looked up in ScheduleStore and put to RecordingLines to begin, queue, or refuse it.
 * Each begun recording gets a worker thread that pulls the stream, over HLS through HlsRecorder or
 * over plain HTTP, into .ts part files on one chosen volume. The workers and stopFlags maps, keyed
 * by schedule id, let start intents reach a worker, and RecordingLines is only touched under its
 * own monitor. Every worker ends in finish, which settles the schedule row, begins any queued
 * handoff, and then either refreshes the notice or calls stopIfIdle. The companion holds the start
 * and stop entry points, the missed-recording notice, and the volume and file-name helpers.
 */
package nz.co.ralvavia.cobratv.scheduling

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Environment
import android.os.IBinder
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import nz.co.ralvavia.cobratv.MainActivity
import nz.co.ralvavia.cobratv.R
import nz.co.ralvavia.cobratv.UrlScrub
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Runs scheduled recordings, each on its own worker thread, in one foreground
 * service. Each worker is its own thread and its own HTTP connection, so two
 * recordings cannot interrupt one another.
 */
class RecordingService : Service() {

    /** Worker threads keyed by schedule id. */
    private val workers = ConcurrentHashMap<Int, Thread>()

    /** Stop flags keyed by schedule id. */
    private val stopFlags = ConcurrentHashMap<Int, AtomicBoolean>()

    /** Running and queued recordings, and the start ids still to settle. */
    private val lines = RecordingLines()

    /**
     * One wake lock and one Wi-Fi lock serve every running recording; beginRecording replaces
     * them, and stopIfIdle and onDestroy release them.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    private var wifiLock: WifiManager.WifiLock? = null

    /**
     * Volatile because worker threads write these through notify while onStartCommand reads them
     * on the main thread to rebuild the foreground notice.
     */
    @Volatile private var notifTitle = "CobraTV"
    @Volatile private var notifText = "Preparing recording…"

    /**
     * Every start settles under [lines] and ends in [stopIfIdle], so the
     * service stops once nothing is left to record.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Registered before any branch runs, so the finally below can settle this same id
        // whichever way the start goes.
        synchronized(lines) { lines.startArrived(startId) }
        // Entered on every start, stops included, because a service launched with
        // startForegroundService must enter the foreground soon after it starts.
        val inForeground =
            tryStartForeground(notification(notifTitle, notifText))

        val isStop = intent?.action == ACTION_STOP
        // A missing extra reads as -1: a stop then means stop everything, and any other start
        // finds no row.
        val recordingId = intent?.getIntExtra(EXTRA_ID, -1) ?: -1
        // Stops never load a row, so a stop for an unknown id still reaches stop(id).
        val item = if (!isStop && recordingId >= 0) ScheduleStore.get(this, recordingId) else null

        val action = synchronized(lines) {
            try {
                when {
                    // With the foreground refused and nothing running, the start is dropped. Only
                    // a real schedule row gets a missed notice. If recordings are running, the
                    // service is already in the foreground, so the start goes on.
                    !inForeground && lines.running.isEmpty() -> {
                        item?.let { notifyMissed(this, it) }
                        Service.START_NOT_STICKY                 // refused — never schedule a retry
                    }
                    isStop -> {
                        // Both stop forms only flag and interrupt workers; each worker then ends
                        // through finish.
                        if (recordingId >= 0) stop(recordingId) else stopAll()
                        Service.START_NOT_STICKY
                    }
                    item == null -> {
                        Log.w(TAG, "no schedule #$recordingId — nothing to do")
                        Service.START_NOT_STICKY
                    }
                    else -> {
                        // RecordingLines decides from the row and the current time; only Begin
                        // creates a worker here.
                        when (val start = lines.onStart(item, System.currentTimeMillis())) {
                            RecordingLines.Start.Begin -> beginRecording(item)
                            RecordingLines.Start.AlreadyRecording ->
                                Log.i(TAG, "#${item.id} is already recording")
                            is RecordingLines.Start.Queued -> {
                                Log.i(TAG, "sequential handoff: queue #${item.id} after #${start.blockerId}")
                                // An overdue blocker is interrupted so the
                                // queued recording can take over.
                                if (start.blockerOverdue) {
                                    // If the blocker is inside one of run's Thread.sleep pauses,
                                    // this raises InterruptedException there; run then ends and
                                    // finish starts the queued recording.
                                    workers[start.blockerId]?.interrupt()
                                }
                            }
                            is RecordingLines.Start.Overlap ->
                                Log.w(TAG, "overlap on the same line: recording #${start.blockerId}; can't also record #${item.id}")
                        }
                        // Sticky for every outcome that reached RecordingLines, including
                        // AlreadyRecording and Overlap.
                        Service.START_STICKY
                    }
                }
            } finally {
                // Runs on every branch, the refusal included, so no start id is left unsettled and
                // an idle service can stop right away.
                lines.startSettled(startId)
                stopIfIdle(false)
            }
        }
        return action
    }

    private fun beginRecording(item: ScheduledRecording) {
        // A new recording cancels any pending keep-notice request, so the notice removed at the
        // final stop depends only on how the last recording finished.
        keepNotificationOnStop = false

        // The flag exists before the thread starts, so a stop that arrives at once still has
        // something to set.
        stopFlags[item.id] = AtomicBoolean(false)

        notifTitle = item.title
        notifText = "Starting…"
        // Called again only to swap the notice to this recording's title.
        tryStartForeground(notification(notifTitle, notifText))
        acquireLocks()

        val t = Thread(
            { run(item) },
            "cobra-rec-${item.id}"
        ).apply { priority = Thread.NORM_PRIORITY }
        t.start()
        // beginRecording is only called while holding the lines monitor, and finish removes
        // entries under that same monitor. The worker's own finish therefore cannot run before
        // this put.
        workers[item.id] = t
    }

    /**
     * The worker. Every path ends in [finish], so a line is always released
     * and its Stop button always goes away.
     *
     * A dropped connection is reconnected and appended to the current part
     * until the window closes or the recording is stopped.
     */
    private fun run(item: ScheduledRecording) {
        // Falls back to a fresh flag if finish already cleared the entry.
        val stop = stopFlags.getOrPut(item.id) { AtomicBoolean(false) }

        // Three checks in order, each ending with a notice and finish: account locked, no volume
        // with room, window already closed.
        if (PlaylistLock.isLocked(this)) {
            Log.w(TAG, "#${item.id}: not recording — the account has expired")
            notify(item.title, "Not recorded — your CobraTV access has ended")
            finish(item.id, true)
            return
        }

        // Chosen once; every part of this recording goes to the same volume.
        val volume = bestVolume(this)
        if (volume == null) {
            Log.e(TAG, "#${item.id}: no volume with enough free space")
            notify(item.title, "Not enough storage — plug in a USB drive")
            finish(item.id, true)
            return
        }

        val now = System.currentTimeMillis()
        if (item.endAtMs <= now) {
            // Whole minutes, floored: 7 min 30 s late gives 7.
            val lateByMin = (now - item.endAtMs) / 60_000
            Log.w(TAG,
                "#${item.id}: MISSED — window closed ${lateByMin}m ago " +
                "(device asleep?)")
            notify(item.title, "Missed — the device was off or asleep")
            finish(item.id, true)
            return
        }

        Log.i(TAG, "#${item.id}: recording to ${volume.absolutePath} " +
            "(removable=${isRemovable(volume)})")

        val endAtMs = item.endAtMs
        // Decided once from the URL; every attempt uses the same path.
        val hls = HlsRecorder.isHls(item.url)

        // Running total across all parts and reconnects; feeds the notices and the final "Saved"
        // text.
        var totalBytes = 0L
        var lastHlsStatsMs = 0L
        // Last HLS sequence seen, passed back on the next attempt so a reconnect can resume from
        // it.
        var lastSeq = -1L
        var lastBytes = -1L             // size of the previous attempt
        // partIndex and partBytes track the file being filled; a reconnect appends to it until it
        // reaches MAX_PART_BYTES.
        var partIndex = 0
        var partBytes = 0L
        var skipFinalNotice = false
        // Consecutive identical non-empty attempts and consecutive empty attempts; both reset when
        // the pattern breaks.
        var sameCount = 0
        var zeroCount = 0

        try {
            while (true) {
                // Checked once per attempt, so a stop or the deadline ends the loop between
                // connections.
                if (stop.get() || System.currentTimeMillis() >= endAtMs) {
                    Log.i(TAG, "#${item.id}: done, ${mb(totalBytes)} in ${partIndex + 1} part(s)")
                    if (!skipFinalNotice) {
                        notify(item.title, if (totalBytes > 0) "Saved · ${mb(totalBytes)}" else "Nothing recorded")
                    }
                    break
                }

                // Each reconnect reopens the same part file until it rolls over.
                val file = partFile(volume, item, partIndex)
                var bytes = 0L
                // True when the source ended the stream by itself.
                var endedCleanly = false

                if (hls) {
                    // Passes the append flag, the deadline, the bytes left in this part, the last
                    // sequence and the stop flag. The callback returns false after it has set the
                    // stop flag for low storage.
                    val r = HlsRecorder.record(
                        item.url,
                        file,
                        partBytes > 0,
                        endAtMs,
                        MAX_PART_BYTES - partBytes,
                        UA,
                        lastSeq,
                        { stop.get() },
                    ) { written ->
                        val tick = System.currentTimeMillis()
                        // Runs at most every 10 s. Because lastHlsStatsMs starts at 0, the first
                        // callback always checks storage. It keeps its value across reconnects.
                        if (tick - lastHlsStatsMs > 10_000) {
                            lastHlsStatsMs = tick
                            if (file.usableSpace < floorFor(file)) {
                                Log.w(TAG, "#${item.id}: low storage — stopping")
                                notify(item.title,
                                    "Storage full — recording stopped · ${mb(totalBytes + written)} saved")
                                stop.set(true)
                                false
                            } else {
                                // Example: 125 s left shows 2m; past the deadline the value is
                                // held at 0 instead of going negative.
                                val minsLeft = ((endAtMs - tick) / 60_000)
                                    .coerceAtLeast(0)
                                notify(item.title,
                                    "Recording · ${mb(totalBytes + written)} · ${minsLeft}m left")
                                true
                            }
                        } else {
                            true
                        }
                    }

                    bytes = r.bytes
                    totalBytes += bytes
                    // Kept even from an attempt that failed, so the next attempt starts after the
                    // last segment written.
                    lastSeq = r.lastSeq

                    // Only ENDED counts as a clean end, which later triggers the 3 s pause when
                    // the data is new.
                    endedCleanly = when (r.end) {
                        HlsRecorder.End.UNSUPPORTED -> {
                            Log.w(TAG, "#${item.id}: ${UrlScrub.text(r.detail)} — cannot record")
                            notify(item.title,
                                "This channel's format can't be recorded")
                            // When nothing was saved, the final "Nothing recorded" notice is
                            // skipped so the format notice stays on screen.
                            skipFinalNotice = totalBytes == 0L
                            stop.set(true)
                            false
                        }
                        HlsRecorder.End.ENDED -> true
                        HlsRecorder.End.ERROR -> {
                            Log.w(TAG, "#${item.id}: HLS error (${UrlScrub.text(r.detail)}); reconnecting")
                            if (System.currentTimeMillis() < endAtMs && !stop.get()) {
                                // No pause once the window has closed or a stop is set; the loop's
                                // top check ends it instead.
                                Thread.sleep(3000)
                            }
                            false
                        }
                        // CEILING fills the part, and the rollover below moves to the next one;
                        // for STOPPED the loop's top check decides.
                        HlsRecorder.End.CEILING, HlsRecorder.End.STOPPED -> false
                    }
                } else {
                    var conn: HttpURLConnection? = null
                    try {
                        // A fresh connection for each attempt. A read that stalls for 30 s throws
                        // and is retried like any other stream error.
                        conn = (URL(item.url).openConnection()
                                    as HttpURLConnection).apply {
                            setRequestProperty("User-Agent", UA)
                            connectTimeout = 20_000
                            readTimeout = 30_000
                            instanceFollowRedirects = true
                        }
                        val code = conn.responseCode
                        // A non-2xx answer goes to the catch below with bytes still 0, so it
                        // counts toward the empty-attempt limit.
                        if (code !in 200..299) throw IllegalStateException("HTTP $code")

                        // Appends when the current part already holds data from an earlier
                        // attempt.
                        conn.inputStream.use { input ->
                            FileOutputStream(file, partBytes > 0).use { out ->
                                val buf = ByteArray(64 * 1024)
                                // Starts at 0 for each connection, so the first chunk of every
                                // attempt checks storage and posts progress.
                                var lastStatsLog = 0L

                                while (!stop.get() && System.currentTimeMillis() < endAtMs) {
                                    val n = input.read(buf)
                                    // A read of -1 means the server closed the stream.
                                    if (n < 0) {
                                        endedCleanly = true
                                        break
                                    }
                                    out.write(buf, 0, n)
                                    bytes += n
                                    totalBytes += n

                                    val tick = System.currentTimeMillis()
                                    if (tick - lastStatsLog > 10_000) {
                                        // The floor is 600 MB on non-removable storage and 100 MB
                                        // on removable storage.
                                        if (file.usableSpace < floorFor(file)) {
                                            Log.w(TAG, "#${item.id}: low storage " +
                                                "(${mb(file.usableSpace)} free, " +
                                                "floor ${mb(floorFor(file))}) — stopping")
                                            notify(item.title,
                                                "Storage full — recording stopped · ${mb(totalBytes)} saved")
                                            stop.set(true)
                                            break
                                        }
                                        val minsLeft = ((endAtMs - tick) / 60_000)
                                            .coerceAtLeast(0)
                                        notify(item.title,
                                            "Recording · ${mb(totalBytes)} · ${minsLeft}m left")
                                        lastStatsLog = tick
                                    }

                                    // Part is full — the outer loop rolls to the next one.
                                    if (partBytes + bytes >= MAX_PART_BYTES) break
                                }

                                // Reached only when the copy loop ends without an exception.
                                // fd.sync pushes the data to the storage device before the file is
                                // closed.
                                out.flush()
                                out.fd.sync()
                            }
                        }
                    } catch (t: Throwable) {
                        // Catches any failure in this attempt: an HTTP status, a timeout, or a
                        // write error. The loop then retries.
                        Log.w(TAG, "#${item.id}: stream error (${UrlScrub.text(t.message)}); reconnecting")
                        if (System.currentTimeMillis() < endAtMs && !stop.get()) {
                            Thread.sleep(3000)
                        }
                    } finally {
                        // Every attempt closes its connection, whether it failed or not.
                        runCatching { conn?.disconnect() }
                    }
                }

                // A single 64 KiB read can carry a part slightly past the limit. Example: 3,799 MB
                // plus a 2 MB attempt gives 3,801 MB, which rolls over to the next part.
                partBytes += bytes
                val rolled = partBytes >= MAX_PART_BYTES
                if (rolled) {
                    partIndex++
                    partBytes = 0L
                }

                // Example with 188-byte answers: lastBytes starts at -1, so same goes 0, 1, 2 over
                // three attempts and the third stops the recording.
                if (bytes > 0L && !rolled) {
                    // The same non-empty answer three times in a row is a
                    // placeholder, not a broadcast.
                    val same = if (bytes == lastBytes) sameCount + 1 else 0
                    if (same >= 2) {
                        Log.w(TAG, "#${item.id}: same ${bytes}B response ${same + 1}x " +
                            "— source is not broadcasting; stopping")
                        notify(item.title, "Channel isn't broadcasting — recording stopped")
                        // Removes every part of this recording, earlier ones included.
                        for (p in 0..partIndex) {
                            runCatching { partFile(volume, item, p).delete() }
                        }
                        stop.set(true)
                        skipFinalNotice = true
                    } else if (endedCleanly && System.currentTimeMillis() < endAtMs && !stop.get()) {
                        // A real broadcast that ended by itself waits 3 s so the reconnect does
                        // not spin.
                        Thread.sleep(3000)
                    }
                    sameCount = same
                } else {
                    sameCount = 0
                }

                // Backoff grows 5 s per empty attempt, capped at 60 s: the ninth waits 45 s, and
                // the tenth gives up.
                if (bytes == 0L) {
                    zeroCount++
                    if (zeroCount >= MAX_ZERO_ATTEMPTS) {
                        Log.w(TAG, "#${item.id}: ${zeroCount}x zero-byte — giving up")
                        notify(item.title, "Channel unavailable — recording stopped")
                        stop.set(true)
                    } else if (System.currentTimeMillis() < endAtMs && !stop.get()) {
                        Thread.sleep(minOf(zeroCount * 5000L, 60_000L))
                    }
                } else {
                    zeroCount = 0
                }
                // Updated after every attempt; an empty attempt has already reset sameCount in the
                // else branch above.
                lastBytes = bytes
            }
        } catch (_: InterruptedException) {
            // A stop, or an overdue handoff, that lands in a pause ends the recording as the
            // loop's own check does.
            if (!skipFinalNotice) {
                // The same final notice the loop's top check would post.
                notify(item.title, if (totalBytes > 0) "Saved · ${mb(totalBytes)}" else "Nothing recorded")
            }
        } catch (t: Throwable) {
            // Any other failure ends the recording with a generic notice.
            Log.e(TAG, "#${item.id}: failed: ${UrlScrub.text(t.message)}")
            notify(item.title, "Recording failed")
        } finally {
            // keepNotification is true, so the last notice from this worker can stay on screen
            // after the service stops.
            finish(item.id, true)
        }
    }

    /**
     * Part 1 is outputPath's file. Later parts reuse its stem: index 1 gives "Late News
     * Live_<date>_part2.ts".
     */
    private fun partFile(volume: File, item: ScheduledRecording, partIndex: Int): File {
        if (partIndex == 0) return outputPath(volume, item.title, item.startAtMs)
        // Subsequent parts: same timestamp stem + _partN.ts.
        val date = SimpleDateFormat("yyyy-MM-dd_HHmm", Locale.US)
            .format(Date(item.startAtMs))
        // Keeps word characters, whitespace, '-' and '.', so "Late News: Live" becomes "Late News
        // Live"; an empty result becomes "Recording".
        val safe = item.title.replace(Regex("[^\\w\\s\\-.]"), "")
            .replace(Regex("\\s+"), " ").trim().ifEmpty { "Recording" }
        return File(volume, "${safe}_${date}_part${partIndex + 1}.ts")
    }

    /**
     * Binary units: 1,610,612,736 bytes shows "1.5 GB", and 5,000,000 bytes shows "4 MB" because
     * integer division truncates.
     */
    private fun mb(bytes: Long): String =
        if (bytes >= 1024L * 1024 * 1024)
            String.format(Locale.US, "%.1f GB", bytes / (1024.0 * 1024 * 1024))
        else
            String.format(Locale.US, "%d MB", bytes / (1024L * 1024))

    // ── Stop ─────────────────────────────────────────────────────────────────

    /** Stop one recording. No other line feels it. */
    private fun stop(id: Int) {
        // The flag is set before the interrupt, so a worker woken early from a pause sees the
        // stop.
        stopFlags[id]?.set(true)
        workers[id]?.interrupt()
        synchronized(lines) { lines.stop(id) }
    }

    /**
     * Leaves lines alone; each worker releases its line through finish.
     */
    private fun stopAll() {
        stopFlags.values.forEach { it.set(true) }
        workers.values.forEach { it.interrupt() }
    }

    /**
     * Set when a finish asked to keep its notice but the service could not
     * stop yet; the next stop then keeps the notification on screen.
     */
    private var keepNotificationOnStop = false

    /**
     * Stop the service once [lines] hands out a start id to stop with. With
     * [keepNotification] (or a pending [keepNotificationOnStop]) the last
     * notice stays on screen.
     */
    private fun stopIfIdle(keepNotification: Boolean) {
        // Only called while holding the lines monitor, from onStartCommand and from finish.
        val stopId = lines.stopId()
        if (stopId == null) {
            // The request is kept only when nothing still records; otherwise a later finish
            // decides.
            if (keepNotification && lines.running.isEmpty()) keepNotificationOnStop = true
            return
        }
        val dropForeground = keepNotification || keepNotificationOnStop
        keepNotificationOnStop = false
        // Locks go before the stop whether or not the stop succeeds.
        releaseLocks()
        if (dropForeground) {
            // DETACH leaves the last notice posted after the service stops; REMOVE clears it.
            stopForeground(Service.STOP_FOREGROUND_DETACH)       // keep the notice
        } else {
            stopForeground(Service.STOP_FOREGROUND_REMOVE)
        }
        // stopSelfResult refuses when a newer start id has arrived.
        val blockedByNewerStart = !stopSelfResult(stopId)
        if (blockedByNewerStart) {
            Log.i(TAG, "a newer start is on its way — staying up for it")
        }
    }

    /**
     * One recording has ended. A recurring episode arms the next one, a
     * one-shot drops its row; then anything queued behind it is started.
     */
    private fun finish(id: Int, keepNotification: Boolean) {
        // Prefers the copy held in lines, since a one-shot row may already be gone from the store.
        val item = lines.running[id] ?: ScheduleStore.get(this, id)
        if (item != null && item.ruleId.isNotEmpty()) {
            // A recurring rule arms its next episode. If that fails, the row is left in the store.
            runCatching { RecurringRules.endEpisode(this, item, System.currentTimeMillis(), false) }
                .onFailure {
                Log.w(TAG, "#$id: next episode not armed: ${UrlScrub.text(it.message)}")
            }
        } else {
            ScheduleStore.remove(this, id)
        }

        synchronized(lines) {
            workers.remove(id)
            stopFlags.remove(id)
            // The lookup loads each queued row; rows returned are begun at once, still under the
            // monitor.
            val handoffs = lines.finished(id) { queuedId -> ScheduleStore.get(this, queuedId) }
            handoffs.forEach {
                Log.i(TAG, "handoff: starting queued #${it.id}")
                beginRecording(it)
            }
            if (handoffs.isEmpty()) {
                if (lines.running.isNotEmpty()) {
                    Log.i(TAG, "#$id finished; ${lines.running.size} still recording")
                    // Other recordings still run, so the service stays and only the notice text
                    // changes.
                    refreshNotification()
                } else {
                    stopIfIdle(keepNotification)
                }
            }
        }
    }

    /**
     * Point the ongoing notification at what is still being recorded. The last text was the
     * finished recording's, so a neutral one stands until the next progress notice.
     */
    private fun refreshNotification() {
        val n = lines.running.size
        if (n <= 0) return
        // With one recording left its title is shown, falling back to the last title used.
        val title = if (n == 1) lines.running.values.firstOrNull()?.title ?: notifTitle
                    else "Recording $n channels"
        notify(title, "Recording…")
    }

    // ── Lifecycle ────────────────────────────────────────────────────────────

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // Closes lines, then flags and interrupts every worker and drops the locks.
        synchronized(lines) { lines.close() }
        stopAll()
        releaseLocks()
        super.onDestroy()
    }

    // ── Locks ────────────────────────────────────────────────────────────────

    @Suppress("DEPRECATION")
    private fun acquireLocks() {
        // A recording that begins while another runs takes fresh locks: the earlier ones go first.
        releaseLocks()
        try {
            val pm = getSystemService(POWER_SERVICE) as PowerManager
            val wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "cobratv:recording")
            // Not reference-counted, so one release frees it however many times it was acquired.
            wl.setReferenceCounted(false)
            // The wake lock times out after a single recording's 6 h cap even if it is never
            // released.
            wl.acquire(RecordingRule.MAX_DURATION_MS)
            wakeLock = wl

            val wm = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
            // High-performance mode keeps Wi-Fi fully active while streams download.
            val wil = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "cobratv:recording")
            wil.setReferenceCounted(false)
            wil.acquire()
            wifiLock = wil
        } catch (t: Throwable) {
            // If the Wi-Fi lock fails, the wake lock taken just before stays held.
            Log.w(TAG, "could not take wake locks: ${UrlScrub.text(t.message)}")
        }
    }

    private fun releaseLocks() {
        // The isHeld check and runCatching keep a release from throwing when a lock has already
        // timed out or was never held.
        runCatching { wakeLock?.takeIf { it.isHeld }?.release() }
        runCatching { wifiLock?.takeIf { it.isHeld }?.release() }
        wakeLock = null
        wifiLock = null
    }

    // ── Notifications ────────────────────────────────────────────────────────

    private fun startForegroundCompat(n: Notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On Android 10 and later the foreground call also names the service type.
            startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        } else {
            startForeground(NOTIF_ID, n)
        }
    }

    /**
     * Enter the foreground state, or learn that we were not allowed to.
     * The caller acts on the answer.
     */
    private fun tryStartForeground(n: Notification): Boolean {
        // Any throwable counts as a refusal, so callers branch on the Boolean instead of crashing.
        return try {
            startForegroundCompat(n)
            true
        } catch (t: Throwable) {
            Log.e(TAG, "foreground start refused: ${UrlScrub.text(t.message)}")
            false
        }
    }

    private fun notify(title: String, text: String) {
        // Saved first so a later start rebuilds the foreground notice with the newest text.
        notifTitle = title
        notifText = text
        runCatching {
            val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            // Posted under the foreground id, so it replaces the ongoing notice; failures are
            // ignored.
            nm.notify(NOTIF_ID, notification(title, text))
        }
    }

    private fun notification(title: String, text: String): Notification {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // The channel is created only once, on Android 8 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            nm.getNotificationChannel(CHANNEL_ID) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Recordings",
                    NotificationManager.IMPORTANCE_LOW).apply {
                    description = "Scheduled recordings in progress"
                }
            )
        }

        val openIntent = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // The Stop intent carries no EXTRA_ID, so onStartCommand reads -1 and stops every
        // recording.
        val stopIntent = PendingIntent.getService(
            this, 1,
            Intent(this, RecordingService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            Notification.Builder(this, CHANNEL_ID) else @Suppress("DEPRECATION") Notification.Builder(this)

        // Ongoing, so it cannot be swiped away while recordings run.
        return builder
            .setContentTitle(title)
            .setContentText(text)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setOngoing(true)
            .setContentIntent(openIntent)
            .addAction(Notification.Action.Builder(null, "Stop", stopIntent).build())
            .build()
    }

    companion object {
        private const val TAG = "CobraSchedule"
        private const val CHANNEL_ID = "cobratv_recording"
        private const val NOTIF_ID = 4711

        const val ACTION_STOP = "nz.co.ralvavia.cobratv.STOP_RECORDING"
        const val EXTRA_ID = "recording_id"

        /**
         * Sent as the User-Agent on HTTP attempts and passed to HlsRecorder.
         */
        private const val UA = "VLC/3.0.20 LibVLC/3.0.20"

        /** Size at which a recording rolls over to a new part file. */
        private const val MAX_PART_BYTES = 3800L * 1024 * 1024

        /** Empty attempts in a row before a recording gives up. */
        private const val MAX_ZERO_ATTEMPTS = 10

        /** Floor kept free on non-removable storage. */
        private const val UPDATE_RESERVE_BYTES = 600L * 1024 * 1024

        /** Room a volume needs beyond its floor before a recording starts on it. */
        private const val MIN_FREE_BYTES = 300L * 1024 * 1024

        /** Floor kept free on removable storage. */
        private const val MIN_FREE_REMOVABLE = 100L * 1024 * 1024

        /**
         * Hand a schedule id to the service. Returns false when Android
         * refused the start.
         */
        fun start(context: Context, id: Int): Boolean {
            // true only means Android accepted the intent; the service may still refuse the
            // foreground and report the start as missed.
            val i = Intent(context, RecordingService::class.java).putExtra(EXTRA_ID, id)
            return try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(i)
                } else {
                    context.startService(i)
                }
                true
            } catch (t: Throwable) {
                Log.e(TAG, "could not start recording service for #$id: ${UrlScrub.text(t.message)}")
                false
            }
        }

        /**
         * Tell the user that something they asked to record was not recorded,
         * and open the exact-alarm settings when that permission is missing.
         * Notices are posted under the schedule id, so repeats replace each
         * other instead of stacking.
         */
        fun notifyMissed(context: Context, row: ScheduledRecording) {
            runCatching {
                val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                    nm.getNotificationChannel(ALERT_CHANNEL_ID) == null) {
                    nm.createNotificationChannel(
                        NotificationChannel(ALERT_CHANNEL_ID, "Missed recordings",
                            NotificationManager.IMPORTANCE_DEFAULT).apply {
                            description = "Scheduled recordings that could not start"
                        }
                    )
                }

                // The exact-alarm settings page is offered only on Android 12 and later, and only
                // when some activity can open it.
                val exact = RecordingAlarm.canBeExact(context)
                val settings =
                    if (!exact && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        val wanted = Intent(
                            Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                            Uri.parse("package:${context.packageName}")
                        )
                        if (wanted.resolveActivity(context.packageManager) != null) wanted else null
                    } else null
                // Otherwise the notice opens the app.
                val page = (settings ?: Intent(context, MainActivity::class.java))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                val body = when {
                    !exact -> "Allow Alarms & reminders for CobraTV"
                    else -> "Android didn't let CobraTV start it in the background"
                }

                val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    Notification.Builder(context, ALERT_CHANNEL_ID)
                else @Suppress("DEPRECATION") Notification.Builder(context)

                // Both the notice id and the PendingIntent request code are the row id, so each
                // row keeps its own tap target.
                nm.notify(
                    row.id,
                    builder
                        .setContentTitle("Recording missed — ${row.title}")
                        .setContentText(body)
                        .setStyle(Notification.BigTextStyle().bigText(body))
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setAutoCancel(true)
                        .setContentIntent(PendingIntent.getActivity(
                            context, row.id, page,
                            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
                        .build()
                )
                Log.w(TAG, "#${row.id}: start refused — missed notice posted (exact=$exact)")
            }.onFailure {
                Log.w(TAG, "#${row.id}: could not post the missed notice: ${UrlScrub.text(it.message)}")
            }
        }

        /** Ask for one recording to stop. The others are left running. */
        fun stop(context: Context, id: Int) {
            // A stop that cannot be delivered is logged, never thrown.
            runCatching {
                // A plain startService: the service then calls startForeground itself in
                // onStartCommand.
                context.startService(
                    Intent(context, RecordingService::class.java)
                        .setAction(ACTION_STOP)
                        .putExtra(EXTRA_ID, id)
                )
            }.onFailure {
                Log.w(TAG, "could not deliver stop for #$id: ${UrlScrub.text(it.message)}")
            }
        }

        private const val ALERT_CHANNEL_ID = "cobratv_recording_alerts"

        /** File for a recording's first part: the cleaned title and the start time. */
        fun outputPath(volume: File, title: String, startAtMs: Long): File {
            val date = SimpleDateFormat("yyyy-MM-dd_HHmm", Locale.US)
                .format(Date(startAtMs))
            // Same cleaning as partFile, so every part of a recording shares one stem.
            val safe = title
                .replace(Regex("[^\\w\\s\\-.]"), "")
                .replace(Regex("\\s+"), " ")
                .trim()
                .ifEmpty { "Recording" }
            return File(volume, "${safe}_$date.ts")
        }

        /**
         * Where existing recordings are looked for: the same order as
         * [bestVolume], without its free-space check.
         */
        fun volumeForExisting(context: Context): File? {
            // Directories that neither exist nor can be created are dropped.
            val all = context.getExternalFilesDirs(Environment.DIRECTORY_MOVIES)
                .filterNotNull().filter { it.exists() || it.mkdirs() }
            return all
                .sortedWith(compareByDescending<File> { isRemovable(it) }
                    .thenByDescending { it.usableSpace })
                .firstOrNull()
        }

        /**
         * Pick a destination volume for a recording — removable first, then
         * the most free space — or null if none has room above its floor.
         */
        fun bestVolume(context: Context): File? {
            val all = context.getExternalFilesDirs(Environment.DIRECTORY_MOVIES)
                .filterNotNull().filter { it.exists() || it.mkdirs() }
            return all
                .sortedWith(compareByDescending<File> { isRemovable(it) }
                    .thenByDescending { it.usableSpace })
                .firstOrNull { it.usableSpace >= floorFor(it) + MIN_FREE_BYTES }
        }

        /** Free space that must stay on [dir] while recording. */
        fun floorFor(dir: File): Long =
            if (isRemovable(dir)) MIN_FREE_REMOVABLE else UPDATE_RESERVE_BYTES

        /**
         * If the check throws, the volume counts as non-removable and gets the larger floor.
         */
        private fun isRemovable(dir: File): Boolean = try {
            Environment.isExternalStorageRemovable(dir)
        } catch (_: Throwable) { false }
    }
}
