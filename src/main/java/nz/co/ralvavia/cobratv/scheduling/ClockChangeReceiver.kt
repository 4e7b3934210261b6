package nz.co.ralvavia.cobratv.scheduling

import android.app.AlarmManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import nz.co.ralvavia.cobratv.UrlScrub

/**
 * Re-plans scheduled recordings when the alarms set so far may no longer fit:
 *
 *  - `TIME_SET` / `TIMEZONE_CHANGED`: the clock moved, so repeat recordings
 *    are planned again from the current time.
 *  - `MY_PACKAGE_REPLACED`: the app was updated; repeat recordings are
 *    planned again as well.
 *  - exact-alarm permission changed: every stored recording is re-armed.
 */
class ClockChangeReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action ?: return

        when (action) {
            AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED -> {
                Log.i("CobraSchedule", "exact-alarm permission changed — re-arming")
                runCatching { RecordingAlarm.rearmAll(context) }
                    .onFailure { Log.w("CobraSchedule", "re-arm after permission change failed: ${UrlScrub.text(it.message)}") }
                return
            }
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_TIMEZONE_CHANGED,
            Intent.ACTION_MY_PACKAGE_REPLACED -> {
                Log.i("CobraSchedule", "$action — re-planning repeat recordings")
                runCatching {
                    RecurringRules.onClockChanged(
                        context = context,
                        now = System.currentTimeMillis(),
                        // After an app update the rules are re-planned without resetting marks.
                        resetImplausible = action != Intent.ACTION_MY_PACKAGE_REPLACED
                    )
                }.onFailure { Log.w("CobraSchedule", "re-plan after $action failed: ${UrlScrub.text(it.message)}") }
            }
            else -> return
        }
    }
}
