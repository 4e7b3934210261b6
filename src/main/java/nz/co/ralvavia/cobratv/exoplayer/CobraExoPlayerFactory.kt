/*
 * Sets up two method channels when constructed, one for Dart to release handed-over players and
 * one for telemetry notes, then builds a CobraExoPlayerView for each platform view. create reads
 * its flags from the creation args with defaults, picks a buffer size that a system property can
 * override, and, when given an adopt token, asks PlayerHandoff for a handed-over player. The
 * objection check is passed to that lookup only for texture-backed tiles. Telemetry calls forward
 * to CobraHandles and log a line.
 */
package nz.co.ralvavia.cobratv.exoplayer

import android.content.Context
import android.util.Log
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class CobraExoPlayerFactory(private val messenger: BinaryMessenger)
    : PlatformViewFactory(StandardMessageCodec.INSTANCE) {

    init {
        MethodChannel(messenger, "cobratv/exoplayer/handoff")
            .setMethodCallHandler(::onHandoffCall)
        MethodChannel(messenger, "cobratv/exoplayer/telemetry")
            .setMethodCallHandler(::onTelemetryCall)
    }

    // Handoff verbs from Dart: `release` drops a handed-over player by token.
    private fun onHandoffCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "release" -> result.success(
                PlayerHandoff.release(call.argument<String>("token"), "released by Dart")
            )
            else -> result.notImplemented()
        }
    }

    // Telemetry notes reported from the Dart side.
    private fun onTelemetryCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "summary" -> result.success(CobraHandles.summaryNow())
            "engineSwitch" -> {
                // A missing token becomes an empty string, so the switch is still counted and
                // logged.
                val t = call.argument<String>("token") ?: ""
                CobraHandles.noteEngineSwitch(t)
                Log.i(CobraHandles.TAG, "engine switch #${CobraHandles.engineSwitches} $t" + CobraHandles.summaryLine())
                result.success(null)
            }
            "engineStart" -> {
                val t = call.argument<String>("token") ?: ""
                CobraHandles.noteEngineStart(t)
                Log.i(CobraHandles.TAG, "engine start $t")
                result.success(null)
            }
            "mpvDecoder" -> {
                // Records which decoder libmpv actually ended up using.
                val mode = call.argument<String>("current") ?: "?"
                CobraHandles.noteMpvDecode(mode)
                Log.i(
                    CobraHandles.TAG,
                    "mpv decoding with hwdec-current=$mode " +
                        "(asked ${call.argument<String>("asked") ?: "?"})",
                )
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        // If args is not a map, params is null and every flag below takes its default.
        val params = args as? Map<String, Any?>
        val isLive = params?.get("live") as? Boolean ?: false
        val hardwareOnly = params?.get("hardwareOnly") as? Boolean ?: false
        val bufVod = params?.get("vod") as? Boolean ?: true
        val bufMbRaw = params?.get("bufferMb") as? Number
        // An explicit bufferMb wins and is truncated to an Int, so 64.9 gives 64. Without it the
        // size is 48 when vod is true or absent, and 128 when vod is false.
        val bufMb = bufMbRaw?.toInt() ?: if (bufVod) 48 else 128
        // Override through the `debug.cobratv.vodbufmb` system property; an
        // unset property, or any failure reading it, yields 0 (no override).
        val bufOverride = runCatching {
            @Suppress("PrivateApi")
            val sp = Class.forName("android.os.SystemProperties")
            sp.getMethod("getInt", String::class.java, Int::class.java)
                .invoke(null, "debug.cobratv.vodbufmb", 0) as Int
        }.getOrDefault(0)
        // Only a positive override replaces the chosen size. For example, a property of 64 gives
        // 64 even when bufferMb was 128, while 0 or a negative value leaves 128.
        val bufMbFinal = if (bufOverride > 0) bufOverride else bufMb
        val isTile = params?.get("tile") as? Boolean ?: false
        val isTexture = params?.get("texture") as? Boolean ?: false
        // A texture-backed tile may object to adopting a handed-over player.
        val qualifyAdopt = if (isTile && isTexture) ::textureAdoptionObjection else null
        val adoptToken = params?.get("adopt") as? String
        // Without an adopt token there is no handoff lookup, and adopted stays null.
        val adopted = adoptToken?.let {
            PlayerHandoff.take(it, isLive, hardwareOnly, qualifyAdopt)
        }
        return CobraExoPlayerView(
            context,
            viewId,
            messenger,
            isLive = isLive,
            vod = bufVod,
            maxBufferMb = bufMbFinal,
            hardwareOnly = hardwareOnly,
            adopted = adopted,
            tile = isTile,
            texture = isTexture,
        )
    }
}
