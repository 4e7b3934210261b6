package nz.co.ralvavia.cobratv.scheduling

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import nz.co.ralvavia.cobratv.UrlScrub

/**
 * Arms and cancels wake-ups for [ScheduledRecording]s, delivered to
 * [RecordingAlarmReceiver].
 */
object RecordingAlarm {
    /**
     * How long after its start time a recording whose window is still open
     * may still be started.
     */
    const val LATE_START_GRACE_MS = 5 * 60_000L

    const val EXTRA_ID = "recording_id"

    private const val TAG = "CobraSchedule"

    private fun manager(context: Context): AlarmManager =
        context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    private fun intent(context: Context, id: Int): PendingIntent {
        val wake = Intent(context, RecordingAlarmReceiver::class.java).apply {
            action = "nz.co.ralvavia.cobratv.START_RECORDING"
            putExtra(EXTRA_ID, id)
            // Distinct data per recording keeps the pending intents apart.
            data = Uri.parse("cobratv://recording/$id")
        }
        return PendingIntent.getBroadcast(
            context,
            id,
            wake,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /** Exact alarms need a permission from API 31. */
    fun canBeExact(context: Context): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) manager(context).canScheduleExactAlarms() else true

    /**
     * Arm an alarm to fire at [atMs].
     */
    fun arm(context: Context, item: ScheduledRecording, atMs: Long = item.startAtMs) {
        val am = manager(context)
        val pi = intent(context, item.id)
        try {
            if (canBeExact(context)) {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMs, pi)
            } else {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMs, pi)
            }
            Log.i(TAG, "armed #${item.id} '${item.title}' at $atMs exact=${canBeExact(context)}")
        } catch (t: Throwable) {
            // Fall back to an inexact alarm if the exact one is refused.
            runCatching { am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMs, pi) }
            Log.w(TAG, "exact alarm refused for #${item.id}, fell back: ${UrlScrub.text(t.message)}")
        }
    }

    /** Arm to fire one second from now. */
    fun armSoon(context: Context, item: ScheduledRecording) =
        arm(context, item, System.currentTimeMillis() + 1_000)

    fun cancel(context: Context, id: Int) {
        runCatching { manager(context).cancel(intent(context, id)) }
        Log.i(TAG, "cancelled #$id")
    }

    /**
     * Re-arm everything still relevant: future entries for AlarmManager, and
     * recordings whose window is still open.
     *
     * A recording that started less than [LATE_START_GRACE_MS] ago and has
     * not ended is started late. Recordings that have already ended are
     * handed to their rule, or removed if that fails.
     *
     * @param startDue whether a late recording is started right away instead
     *   of through an alarm one second from now.
     */
    fun rearmAll(context: Context, startDue: Boolean = true) {
        val now = System.currentTimeMillis()
        ScheduleStore.prune(context, now)
        for (item in ScheduleStore.all(context)) {
            when {
                item.startAtMs > now -> arm(context, item)
                item.endAtMs > now && (now - item.startAtMs) < LATE_START_GRACE_MS -> {
                    Log.i(TAG, "late start for #${item.id}, window still open (direct=$startDue)")
                    if (startDue) RecordingService.start(context, item.id)
                    else armSoon(context, item)
                }
                item.endAtMs <= now -> {
                    // Ended already: let the rule move on, or drop the entry.
                    runCatching { RecurringRules.endEpisode(context, item, now, startDue = false) }
                        .onFailure { ScheduleStore.remove(context, item.id) }
                }
            }
        }
        // Let the repeat rules schedule their upcoming occurrences.
        runCatching { RecurringRules.materialiseAll(context, System.currentTimeMillis(), startDue) }
            .onFailure { Log.w(TAG, "materialising repeat rules failed: ${UrlScrub.text(it.message)}") }
    }
}
