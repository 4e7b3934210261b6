package nz.co.ralvavia.cobratv.scheduling

import android.content.Context
import android.content.SharedPreferences

/**
 * A persisted on/off switch for locking the active playlist. Off by default.
 */
object PlaylistLock {

    private const val PREFS = "cobratv_playlist_lock"
    private const val KEY_LOCKED = "locked"

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun isLocked(context: Context): Boolean =
        runCatching { prefs(context).getBoolean(KEY_LOCKED, false) }.getOrDefault(false)

    /** Flip the switch. Returns whether the state actually changed. Written
     * with `commit`, so the new value is on disk when this returns. */
    fun set(context: Context, locked: Boolean): Boolean {
        val preferences = prefs(context)
        val current = preferences.getBoolean(KEY_LOCKED, false)
        if (current != locked) {
            preferences.edit().putBoolean(KEY_LOCKED, locked).commit()
        }
        return current != locked
    }
}
