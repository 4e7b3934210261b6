package nz.co.ralvavia.cobratv.scheduling

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import nz.co.ralvavia.cobratv.UrlScrub

/**
 * Fires when a recording's alarm goes off.
 *
 *  1. With a non-empty `url` extra, a new recording starting now is stored
 *     and started straight away.
 *  2. Otherwise the `recording_id` extra names a scheduled recording, which
 *     is started; if it cannot be, a missed notice is shown. Its repeat rule
 *     then schedules the next occurrence.
 */
class RecordingAlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val location = intent.getStringExtra("url")
        if (!location.isNullOrEmpty()) {
            val recording = ScheduleStore.insert(
                context,
                ScheduledRecording(
                    id = intent.getIntExtra(
                        RecordingAlarm.EXTRA_ID,
                        (System.currentTimeMillis() / 1000).toInt(),
                    ),
                    title = intent.getStringExtra("title") ?: "Recording",
                    url = location,
                    startAtMs = System.currentTimeMillis(),
                    durationMs = intent.getLongExtra(
                        "durationMs",
                        15 * 60_000L,
                    ),
                    playlistId = intent.getStringExtra("playlistId") ?: "",
                ),
            )
            Log.i("CobraSchedule", "immediate recording #${recording.id} '${recording.title}'")
            RecordingService.start(context, recording.id)
            return
        }

        val id = intent.getIntExtra(RecordingAlarm.EXTRA_ID, -1)
        if (id < 0) return
        Log.i("CobraSchedule", "alarm fired for #$id")

        val started = RecordingService.start(context, id)
        if (!started) {
            runCatching {
                ScheduleStore.get(context, id)?.let { RecordingService.notifyMissed(context, it) }
            }
        }
        // A repeat rule hands over to its next occurrence even when this one
        // could not start.
        runCatching {
            val item = ScheduleStore.get(context, id)
            if (item != null && item.ruleId.isNotEmpty()) {
                RecurringRules.materialise(context, item.ruleId, System.currentTimeMillis())
            }
        }.onFailure { Log.w("CobraSchedule", "next episode after #$id not armed: ${UrlScrub.text(it.message)}") }
    }
}
