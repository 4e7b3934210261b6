/*
 * Decides whether the device belongs to the affected MediaTek family and which decoder cap
 * applies. It combines SoC identifiers read lazily from Build fields and from ro.board.platform
 * through reflection on SystemProperties, TV-ness resolved once by noteDevice, and decoder
 * telemetry kept by HandleTelemetry. Until noteDevice runs, TV-ness counts as false in affected
 * and as undecided in familyKnown. capNow and reloadRefreshFlag read system properties on every
 * call.
 */
package nz.co.ralvavia.cobratv.exoplayer

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.util.Log

/**
 * Device and SoC detection for the MediaTek handle workarounds, from the
 * hardware/board/platform identifiers, TV-ness and decoder telemetry.
 */
object CobraHandles : HandleTelemetry() {
    const val TAG = "CobraHandles"

    /** null = unknown, true/false = TV-ness resolved once by noteDevice. */
    @Volatile private var tvKnown: Boolean? = null

    /**
     * The SOC fields exist only from API 31; any entry may be null and is dropped when logged.
     */
    private val socIds: List<String?> by lazy {
        buildList {
            add(Build.HARDWARE)
            add(Build.BOARD)
            add(sysProp("ro.board.platform"))
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                add(Build.SOC_MANUFACTURER)
                add(Build.SOC_MODEL)
            }
        }
    }

    private val socAffected: Boolean by lazy { MediaTekHandles.isAffectedSoc(socIds) }

    fun noteDevice(context: Context) {
        // Only the first call resolves TV-ness; if detection throws, the device counts as not a
        // TV.
        if (tvKnown != null) return
        val tv = runCatching { isTelevision(context.applicationContext ?: context) }.getOrDefault(false)
        tvKnown = tv
        Log.i(TAG, "soc ids=${socIds.filterNotNull().joinToString(",")} socMatch=$socAffected tv=$tv " +
            "mediatekFamily=${MediaTekHandles.isAffected(tv, socAffected, false)}")
    }

    /**
     * Any one of leanback, leanback-only, a television UI mode, or no touchscreen counts as a TV.
     */
    private fun isTelevision(ctx: Context): Boolean {
        val pm = ctx.packageManager
        if (pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK)) return true
        if (pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK_ONLY)) return true
        val uiMode = ctx.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        if (uiMode != null && uiMode.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) return true
        if (!pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)) return true
        return false
    }

    /**
     * An unresolved tvKnown counts as false here.
     */
    val affected: Boolean
        get() = MediaTekHandles.isAffected(tvKnown == true, socAffected, sawAffectedDecoder)

    /**
     * Family signal. null = undecided; true = affected; false = known off-family.
     * Affected first, then TV-ness, then hardware-decoder telemetry.
     */
    val familyKnown: Boolean?
        get() = when {
            affected -> true
            tvKnown == false -> false
            // A resolved TV that has already initialized a hardware decoder is treated as
            // off-family.
            tvKnown == true && hardwareDecoderSeen -> false
            else -> null
        }

    private val hardwareDecoderSeen: Boolean
        get() = decoderInits > softwareInits

    fun capOverride(): Int = sysPropInt(MediaTekHandles.OVERRIDE_PROP)

    fun reloadRefreshFlag(): Boolean = MediaTekHandles.reloadRefreshOn(sysPropInt(MediaTekHandles.RELOAD_REFRESH_PROP))

    /**
     * Missing properties and any reflection failure both give 0.
     */
    private fun sysPropInt(name: String): Int = try {
        val c = Class.forName("android.os.SystemProperties")
        c.getMethod("getInt", String::class.java, Int::class.javaPrimitiveType)
            .invoke(null, name, 0) as Int
    } catch (_: Throwable) { 0 }

    /**
     * The default argument rereads the override property on every call.
     */
    fun capNow(override: Int = capOverride()): Int {
        return MediaTekHandles.capFor(affected, override)
    }

    fun snapshot(): Map<String, Any?> = snapshotWith({ socLabel }, { affected })

    fun summaryNow(): Map<String, Any?> = summary(socLabel, affected) + ("family" to familyKnown)

    fun summaryLine(): String = compact(socLabel, affected)

    private fun sysProp(name: String): String? = try {
        val c = Class.forName("android.os.SystemProperties")
        c.getMethod("get", String::class.java).invoke(null, name) as? String
    } catch (_: Throwable) { null }

    private val socLabel: String by lazy {
        // A blank or missing platform property falls back to Build.HARDWARE.
        sysProp("ro.board.platform")?.takeIf { it.isNotBlank() } ?: Build.HARDWARE
    }
}
