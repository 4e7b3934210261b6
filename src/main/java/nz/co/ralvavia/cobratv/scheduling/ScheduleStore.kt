package nz.co.ralvavia.cobratv.scheduling

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray

/** Persisted list of scheduled recordings. */
object ScheduleStore {

    private const val PREFS = "cobratv_schedules"
    private const val KEY = "items"

    /**
     * In-memory backing store. While [memory] is non-null every store call reads and writes here
     * instead of SharedPreferences; with `memory == null` the real SharedPreferences are used.
     * The class is open so it can be subclassed.
     */
    open class Memory {
        open var rows: List<ScheduledRecording> = emptyList()
        open var rules: List<RecordingRule> = emptyList()
    }

    internal var memory: Memory? = null

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    @Synchronized
    fun all(context: Context): List<ScheduledRecording> {
        // Memory mode returns its rows sorted by start time, the same order the stored path gives.
        memory?.let { return it.rows.sortedBy { r -> r.startAtMs } }
        val raw = prefs(context).getString(KEY, null) ?: return emptyList()
        // An unparseable stored string yields an empty list. A single bad entry is dropped by
        // fromJson returning null, and the others are kept.
        return runCatching {
            val arr = JSONArray(raw)
            val out = mutableListOf<ScheduledRecording>()
            for (i in 0 until arr.length()) ScheduledRecording.fromJson(arr.getJSONObject(i))?.let(out::add)
            out.sortedBy { it.startAtMs }
        }.getOrDefault(emptyList())
    }

    @Synchronized
    fun put(context: Context, item: ScheduledRecording) {
        // Replaces any row with the same id rather than adding a duplicate. Order doesn't matter
        // because all() sorts on every read.
        val kept = all(context).filter { it.id != item.id }
        write(context, kept + item)
    }

    @Synchronized
    fun remove(context: Context, id: Int) {
        write(context, all(context).filter { it.id != id })
    }

    @Synchronized
    fun get(context: Context, id: Int): ScheduledRecording? = all(context).firstOrNull { it.id == id }

    /**
     * Pure: the first free id at or above [preferred] given the set of [used] ids, wrapping from
     * Int.MAX_VALUE back to 1. Separated from the storage access so it can be tested on its own.
     */
    fun freeIdIn(used: Set<Int>, preferred: Int): Int {
        var id = if (preferred <= 0) 1 else preferred
        // Example: used {1, 2, 3} with preferred 2 gives 4. Preferred 0 or below starts at 1, and
        // past Int.MAX_VALUE the search continues from 1.
        while (used.contains(id)) id = if (id == Int.MAX_VALUE) 1 else id + 1
        return id
    }

    @Synchronized
    fun freeId(context: Context, preferred: Int): Int = freeIdIn(all(context).map { it.id }.toHashSet(), preferred)

    /** Persist [item] under a freshly reserved id, and return the stored record. */
    @Synchronized
    fun insert(context: Context, item: ScheduledRecording): ScheduledRecording {
        // Keeps item.id when it is free; otherwise the next free id above it is used.
        val stored = item.copy(id = freeId(context, item.id))
        put(context, stored)
        return stored
    }

    // ---------- Recording rules -------------------------------------------

    private const val RULES_KEY = "rules"

    @Synchronized
    fun rules(context: Context): List<RecordingRule> {
        // Rules keep insertion order and are not sorted.
        memory?.let { return it.rules }
        val raw = prefs(context).getString(RULES_KEY, null) ?: return emptyList()
        return runCatching {
            val arr = JSONArray(raw)
            val out = mutableListOf<RecordingRule>()
            for (i in 0 until arr.length()) RecordingRule.fromJson(arr.getJSONObject(i))?.let(out::add)
            out
        }.getOrDefault(emptyList())
    }

    @Synchronized
    fun getRule(context: Context, ruleId: String): RecordingRule? = rules(context).firstOrNull { it.ruleId == ruleId }

    @Synchronized
    fun putRule(context: Context, rule: RecordingRule) {
        val all = rules(context).toMutableList()
        val i = all.indexOfFirst { it.ruleId == rule.ruleId }
        // An existing rule is replaced in place, so its position in the list is kept.
        if (i >= 0) all[i] = rule else all.add(rule)
        writeRules(context, all)
    }

    @Synchronized
    fun removeRule(context: Context, ruleId: String) {
        writeRules(context, rules(context).filterNot { it.ruleId == ruleId })
    }

    private fun writeRules(context: Context, list: List<RecordingRule>) {
        memory?.let {
            it.rules = list
            return
        }
        val arr = JSONArray()
        list.forEach { arr.put(it.toJson()) }
        prefs(context).edit().putString(RULES_KEY, arr.toString()).apply()
    }

    /** Drop entries whose window has fully elapsed (leaves active ones in place). */
    @Synchronized
    fun prune(context: Context, nowMs: Long = System.currentTimeMillis()) {
        // Elapsed entries are handed to RecurringRules.markMissed, which reports the rule ids it touched.
        val (elapsed, kept) = all(context).partition { it.endAtMs <= nowMs }
        // If markMissed throws, no rules count as touched, but the elapsed entries are still
        // dropped below.
        val touched = runCatching { RecurringRules.markMissed(context, elapsed, nowMs) }.getOrDefault(emptySet())
        // The kept list is stored before any rule is materialised, so the pruned state is already
        // written when each rule runs.
        write(context, kept)
        // Materialise the next occurrence of every touched rule; failures are ignored per rule.
        for (s in touched) runCatching { RecurringRules.materialise(context, s, nowMs, false) }
    }

    private fun write(context: Context, items: List<ScheduledRecording>) {
        memory?.let {
            it.rows = items
            return
        }
        val arr = JSONArray()
        items.forEach { arr.put(it.toJson()) }
        // apply() updates the in-process preferences at once and writes to disk in the background.
        prefs(context).edit().putString(KEY, arr.toString()).apply()
    }
}
