/*
 * Hosts the Flutter UI and answers its platform calls: key events are filtered before normal
 * dispatch, and configureFlutterEngine registers a native player view plus channels for device
 * facts, local media, recording schedules, transcode proxies and app installs. Each channel
 * handler switches on the method name, checks its arguments, calls into the scheduling, exoplayer
 * or transcode helpers and answers its Result, with slow work done on background threads that post
 * the answer back through runOnUiThread. State shared across calls lives on the activity: the
 * three pipeline fields, the pending media-permission Result that ensureMediaPermission stores and
 * onRequestPermissionsResult answers, and the repeat-run marker used by key filtering. None of the
 * channels exist until configureFlutterEngine has run.
 */
package nz.co.ralvavia.cobratv

import android.Manifest
import android.app.ActivityManager
import android.app.UiModeManager
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.os.storage.StorageManager
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import android.util.Size
import android.view.KeyEvent
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import cl.puntito.simple_pip_mode.PipCallbackHelperActivityWrapper
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.FileOutputStream
import nz.co.ralvavia.cobratv.exoplayer.CobraExoPlayerFactory
import nz.co.ralvavia.cobratv.exoplayer.CobraHandles
import nz.co.ralvavia.cobratv.exoplayer.CobraHttp
import nz.co.ralvavia.cobratv.exoplayer.CobraNetLab
import nz.co.ralvavia.cobratv.exoplayer.PlaybackErrorLog
import nz.co.ralvavia.cobratv.exoplayer.TsProbe
import nz.co.ralvavia.cobratv.scheduling.PlaylistLock
import nz.co.ralvavia.cobratv.scheduling.RecordingAlarm
import nz.co.ralvavia.cobratv.scheduling.RecordingRule
import nz.co.ralvavia.cobratv.scheduling.RecordingService
import nz.co.ralvavia.cobratv.scheduling.RecurringRules
import nz.co.ralvavia.cobratv.scheduling.ScheduleStore
import nz.co.ralvavia.cobratv.scheduling.ScheduledRecording
import nz.co.ralvavia.cobratv.transcode.TranscodePipeline
import nz.co.ralvavia.cobratv.transcode.VodTranscodePipeline

/**
 * Extends simple_pip_mode's wrapper so the plugin's PiP callbacks keep firing.
 * Hosts the method channels the Flutter side talks to.
 */
class MainActivity : PipCallbackHelperActivityWrapper() {
    // Receives "back" key presses from the native side.
    private var youtubeChannel: MethodChannel? = null

    /**
     * The live proxy, replaced by each "start" and cleared by "stop"; it is only touched from the
     * platform thread, so it takes no lock.
     */
    private var transcodePipeline: TranscodePipeline? = null
    /**
     * The VOD proxy; every read and write happens inside synchronized(this) on the activity,
     * because vodStart swaps it from a worker thread.
     */
    private var vodPipeline: VodTranscodePipeline? = null
    /**
     * The local-file proxy, locked and swapped like vodPipeline but independent of it.
     */
    private var vodLocalPipeline: VodTranscodePipeline? = null

    /**
     * Drops auto-repeat events from devices that are gone (see PhantomRepeat),
     * and routes Back to the Flutter side instead of the default handling.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Phantom filtering runs first, so an orphaned Back repeat is swallowed here and never
        // reaches the Back branch below.
        if (swallowPhantomRepeat(event)) return true
        // Back is forwarded once per press; repeats and the key-up are consumed.
        // Without a channel the default handling runs for the first press.
        if (event.keyCode == KeyEvent.KEYCODE_BACK) {
            // Only the initial down event is forwarded; a held Back produces repeats with
            // repeatCount 1, 2 and so on, which fall through to the consume below, as does the
            // ACTION_UP.
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                // Before configureFlutterEngine sets the channel, the first press gets the
                // framework's default Back handling.
                val channel = youtubeChannel ?: return super.dispatchKeyEvent(event)
                channel.invokeMethod("back", null)
            }
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    // The auto-repeat run last reported, by its downTime: one line per
    // hold, not one per event.
    private var loggedRepeatRun = 0L

    /**
     * Decides whether a key event is dropped: initial presses always pass, and for repeats the
     * verdict comes from PhantomRepeat.isOrphanedRepeat, given the repeat count, the device id and
     * whether event.device still resolves.
     */
    private fun swallowPhantomRepeat(event: KeyEvent): Boolean {
        // A fresh press is never swallowed or logged; only auto-repeats can be judged phantom.
        if (event.repeatCount == 0) return false
        val devicePresent = event.device != null
        val phantom =
            PhantomRepeat.isOrphanedRepeat(
                event.repeatCount,
                event.deviceId,
                devicePresent,
            )

        // Once per repeat run: log what is repeating and what was decided.
        if (event.downTime != loggedRepeatRun) {
            // Every event of one hold shares the downTime of its first press, so a hold starting
            // at downTime 5000 logs on its first repeat and stays silent until a press with a new
            // downTime repeats.
            loggedRepeatRun = event.downTime
            Log.i(
                "CobraKeys",
                "auto-repeat run: keyCode=${event.keyCode} " +
                    "deviceId=${event.deviceId} " +
                    "devicePresent=$devicePresent " +
                    "held=${event.eventTime - event.downTime}ms " +
                    (if (phantom) "SWALLOWED - that device is gone" else "passed"),
            )
        }

        return phantom
    }

    /**
     * Builds every native bridge on the engine; super runs first so the base activity's own engine
     * setup happens before these channels and the view factory are added.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        // Used only for native-to-Dart calls such as "back"; any call Dart makes on it is answered
        // notImplemented.
        youtubeChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "cobratv/ytplayer").apply {
            setMethodCallHandler { _, result ->
                result.notImplemented()
            }
        }

        // Rebuild the alarm chain every time the activity comes up.
        runCatching { RecordingAlarm.rearmAll(this) }

        // The network lab's standalone run, when the lab is armed on this device.
        if (CobraNetLab.isArmed()) CobraNetLab.runStandalone(this)

        // Native ExoPlayer view embedded in the Flutter widget tree.
        flutterEngine.platformViewsController.registry.registerViewFactory(
            "cobratv/exoplayer",
            CobraExoPlayerFactory(flutterEngine.dartExecutor.binaryMessenger),
        )

        // Hardware and network facts Flutter can't read for itself.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "cobratv/device")
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "totalRamMb" -> {
                        val am = getSystemService(ACTIVITY_SERVICE) as ActivityManager
                        val mi = ActivityManager.MemoryInfo()
                        am.getMemoryInfo(mi)
                        // Converts total memory from bytes to whole megabytes by integer division,
                        // e.g. 4_096_000_000 bytes / 1_048_576 = 3906.
                        result.success((mi.totalMem / (1024 * 1024)).toInt())
                    }
                    // A television if it declares leanback, reports the
                    // television UI mode, or has no touchscreen.
                    "isTv" -> {
                        // Any one signal is enough, so a box that lacks leanback but also has no
                        // touchscreen still answers true.
                        val pm = packageManager
                        val declaresLeanback =
                            pm.hasSystemFeature("android.software.leanback") ||
                                pm.hasSystemFeature("android.software.leanback_only")
                        val reportsTelevision =
                            (getSystemService(UI_MODE_SERVICE) as UiModeManager)
                                .currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
                        val touchscreen =
                            pm.hasSystemFeature("android.hardware.touchscreen")
                        result.success(declaresLeanback || reportsTelevision || !touchscreen)
                    }
                    "deviceInfo" -> {
                        // Records this device with CobraHandles and reads familyKnown; a throw
                        // from either step makes the value null instead of failing the call.
                        val handle =
                            runCatching {
                                CobraHandles.noteDevice(this)
                                CobraHandles.familyKnown
                            }.getOrNull()
                        // -1 means the prop was never set: absence, not "off".
                        val mvOverlays = when (debugPropInt("debug.cobratv.mvoverlays", -1)) {
                            // Only 0 and 1 map to a flag; a prop set to 2, for example, also
                            // yields null, the same as unset.
                            0 -> false
                            1 -> true
                            else -> null
                        }
                        // mvStreams uses debugPropInt's default of 0, so an unset prop and an
                        // explicit 0 look the same to Dart, unlike mvOverlays.
                        result.success(
                            mapOf(
                                "make" to Build.MANUFACTURER,
                                "model" to Build.MODEL,
                                "device" to Build.DEVICE,
                                "product" to Build.PRODUCT,
                                "android" to Build.VERSION.RELEASE,
                                "sdk" to Build.VERSION.SDK_INT,
                                "hardware" to Build.HARDWARE,
                                // null if the lookup failed
                                "handleFamily" to handle,
                                // null = prop unset
                                "mvOverlays" to mvOverlays,
                                "mvStreams" to debugPropInt("debug.cobratv.mvstreams"),
                            ),
                        )
                    }
                    // Link conditions for the stats rail. Everything here is
                    // advisory: a failing part is left out rather than failing the call.
                    "netDiag" -> {
                        // Keys are added as each probe succeeds; if the Wi-Fi block throws
                        // partway, the keys already put stay in the answer.
                        val out = HashMap<String, Any?>()
                        try {
                            val wifi =
                                applicationContext.getSystemService(
                                    Context.WIFI_SERVICE,
                                ) as WifiManager
                            val info = wifi.connectionInfo
                            // Read from WifiManager.connectionInfo; the key suffixes give the
                            // units for frequency (MHz) and link speed (Mbps).
                            out["wifi_freq_mhz"] = info.frequency
                            out["wifi_rssi"] = info.rssi
                            out["wifi_link_mbps"] = info.linkSpeed
                            // The Wi-Fi standard is only read from API 30, so older devices omit
                            // wifi_std entirely; any value outside the five listed becomes
                            // "unknown".
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                out["wifi_std"] = when (info.wifiStandard) {
                                    1 -> "802.11a/b/g"
                                    4 -> "802.11n"
                                    5 -> "802.11ac"
                                    6 -> "802.11ax"
                                    7 -> "802.11be"
                                    else -> "unknown"
                                }
                            }
                        } catch (_: Throwable) {
                        }
                        try {
                            val cm =
                                getSystemService(Context.CONNECTIVITY_SERVICE)
                                    as ConnectivityManager
                            // When there is no active network the capabilities come back null, and
                            // net_transport is then answered as null rather than "other".
                            val caps =
                                cm.getNetworkCapabilities(cm.activeNetwork)
                            out["net_transport"] =
                                when {
                                    caps == null -> null
                                    // Order decides ties: a network reporting both Ethernet and
                                    // Wi-Fi transport is labelled "ethernet", since the first
                                    // matching branch wins.
                                    caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ->
                                        "ethernet"
                                    caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ->
                                        "wifi"
                                    caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ->
                                        "cellular"
                                    else -> "other"
                                }
                        } catch (_: Throwable) {
                        }
                        out["http_engine"] = CobraHttp.activeEngineName
                        // The snapshots are merged after the link facts, so a snapshot key equal
                        // to one above replaces it, and CobraHandles wins over PlaybackErrorLog on
                        // a shared key.
                        out.putAll(PlaybackErrorLog.snapshot())
                        out.putAll(CobraHandles.snapshot())
                        result.success(out)
                    }
                    else -> result.notImplemented()
                }
            }

        // Local media: audio and video, queried through MediaStore.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "cobratv/media")
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "hasPermission" -> result.success(hasMediaPermission())
                    "openAppSettings" -> {
                        // Answers true once the settings screen has been asked for;
                        // openAppSettings swallows its own failures, so Dart can't tell whether it
                        // opened.
                        openAppSettings()
                        result.success(true)
                    }
                    "ensurePermission" -> ensureMediaPermission(result)
                    "listAudio", "listVideos" -> {
                        // MediaStore queries run on a plain thread; the answer is posted back with
                        // runOnUiThread because a Flutter Result must be completed on the platform
                        // thread.
                        Thread {
                            val rows = queryMedia(video = call.method == "listVideos")
                            runOnUiThread { result.success(rows) }
                        }.start()
                    }
                    "thumbnail" -> {
                        // A missing id becomes -1, which thumbnail rejects with null; a missing
                        // video flag means the video table.
                        val id = call.argument<Number>("id")?.toLong() ?: -1L
                        val video = call.argument<Boolean>("video") ?: true
                        Thread {
                            val path = thumbnail(id, video)
                            runOnUiThread { result.success(path) }
                        }.start()
                    }
                    // Where recordings can land.
                    "recordingVolumes" -> Thread {
                        // Runs off the platform thread like the listings, since creating
                        // directories and reading volume sizes touch storage.
                        val rows = recordingVolumes()
                        runOnUiThread { result.success(rows) }
                    }.start()
                    "deleteFile" -> {
                        val path = call.argument<String>("path")
                        // Answers false for a missing path, a delete that returns false, or a
                        // thrown exception.
                        result.success(
                            path != null && runCatching { File(path).delete() }.getOrDefault(false),
                        )
                    }
                    // A recording's runtime and poster frame, off the UI thread.
                    "recordingPoster" -> {
                        val path = call.argument<String>("path")
                        if (path == null) {
                            // A missing path answers an empty map, the same shape recordingPoster
                            // returns for a missing or empty file.
                            result.success(emptyMap<String, Any>())
                        } else {
                            Thread {
                                val out = recordingPoster(path)
                                runOnUiThread { result.success(out) }
                            }.start()
                        }
                    }
                    else -> result.notImplemented()
                }
            }

        // Recording scheduler. Dart decides what to record; this side
        // persists it, arms the alarms and runs the recording service.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "cobratv/scheduler")
            .setMethodCallHandler { call, result ->
                val context = this
                // `context` is the activity, captured so the scheduler helpers get a Context
                // inside this lambda.
                when (call.method) {
                    "schedule" -> {
                        val url = call.argument<String>("url")
                        val startAtMs = call.argument<Number>("startAtMs")?.toLong()
                        val durationMs = call.argument<Number>("durationMs")?.toLong()
                        // All three are required and an empty url counts as missing; numbers
                        // arrive as any Number and are widened with toLong, so Dart ints of either
                        // size are accepted.
                        if (url.isNullOrEmpty() || startAtMs == null || durationMs == null) {
                            result.error("bad_args", "url, startAtMs, durationMs required", null)
                        } else {
                            // Without an id the current time in whole seconds is used, e.g. a call
                            // at 1_700_000_000_456 ms gets id 1_700_000_000; missing title,
                            // channelId and playlistId fall back to "Recording" and empty strings.
                            val scheduled = ScheduledRecording(
                                id = call.argument<Number>("id")?.toInt()
                                    ?: (System.currentTimeMillis() / 1000).toInt(),
                                title = call.argument<String>("title") ?: "Recording",
                                url = url,
                                startAtMs = startAtMs,
                                durationMs = durationMs,
                                channelId = call.argument<String>("channelId") ?: "",
                                playlistId = call.argument<String>("playlistId") ?: "",
                            )
                            // The row that insert returns is what gets armed and answered, so
                            // anything insert sets on it reaches both the alarm and Dart.
                            val stored = ScheduleStore.insert(context, scheduled)
                            RecordingAlarm.arm(context, stored)
                            result.success(stored.toMap())
                            // Asked after the answer is sent, so the permission dialog never
                            // delays the result.
                            askForNotificationsOnce()
                        }
                    }
                    "cancel" -> {
                        val id = call.argument<Number>("id")?.toInt()
                        if (id == null) {
                            result.error("bad_args", "id required", null)
                        } else {
                            // Cancel also stops a recording that is already running.
                            val existing = ScheduleStore.get(context, id)
                            val now = System.currentTimeMillis()
                            // Running means now lies in [startAtMs, endAtMs): with start 1000 and
                            // end 5000 a recording counts as running at 1000 and 4999 but not at
                            // 5000.
                            val recordingNow =
                                existing != null &&
                                    existing.startAtMs <= now && existing.endAtMs > now
                            if (recordingNow) RecordingService.stop(context, id)
                            RecordingAlarm.cancel(context, id)
                            // An episode of a recurring rule is ended through the rule.
                            var consumed = false
                            if (existing != null && existing.ruleId.isNotEmpty()) {
                                consumed =
                                    runCatching {
                                        // The rule counts as having consumed the row only if
                                        // endEpisode returns without throwing; a throw falls back
                                        // to removing the row directly below.
                                        RecurringRules.endEpisode(context, existing, now)
                                    }.isSuccess
                            }
                            // Remove the row directly only when the rule did not consume it.
                            if (!consumed) ScheduleStore.remove(context, id)
                            result.success(true)
                        }
                    }
                    "stopNow" -> {
                        // Without an id the stop intent carries no EXTRA_ID and no row is touched;
                        // with one, the rule episode is consumed and the row removed before the
                        // service is told to stop.
                        val id = call.argument<Number>("id")?.toInt()
                        val intent =
                            Intent(context, RecordingService::class.java)
                                .setAction(RecordingService.ACTION_STOP)
                        if (id != null) {
                            intent.putExtra(RecordingService.EXTRA_ID, id)
                            // Consume the rule episode and drop the row here in the app.
                            val existing = ScheduleStore.get(context, id)
                            // A failing consume is ignored so that the row is still removed on the
                            // next line.
                            if (existing != null) runCatching { RecurringRules.consume(context, existing) }
                            ScheduleStore.remove(context, id)
                        }
                        // startService can throw, for example when a background start is refused;
                        // the call answers true either way.
                        runCatching { startService(intent) }
                        result.success(true)
                    }
                    "list" -> {
                        // prune runs before every listing so Dart sees the store after its
                        // cleanup.
                        ScheduleStore.prune(context)
                        result.success(
                            ScheduleStore.all(context).map { it.toMap() },
                        )
                    }
                    // The first recording running right now, if any, with its output path.
                    "runningRecordNow" -> {
                        // Uses the same running test as cancel; the first match in
                        // ScheduleStore.all order wins, and null is answered when nothing is
                        // running or no volume is found.
                        ScheduleStore.prune(context)
                        val now = System.currentTimeMillis()
                        val volume = RecordingService.volumeForExisting(context)
                        val current =
                            ScheduleStore.all(context)
                                .firstOrNull { it.startAtMs <= now && it.endAtMs > now }
                        if (current == null || volume == null) {
                            result.success(null)
                        } else {
                            // The path is rebuilt from volume, title and start time rather than
                            // asked of the service, so it matches what outputPath gives for those
                            // same inputs.
                            val archived = RecordingService.outputPath(volume, current.title, current.startAtMs)
                            result.success(current.toMap() + mapOf("path" to archived.absolutePath))
                        }
                    }
                    // Every recording running right now, with its output path.
                    "runningRecordNows" -> {
                        ScheduleStore.prune(context)
                        val now = System.currentTimeMillis()
                        val volume = RecordingService.volumeForExisting(context)
                        // With no volume an empty list is answered, rather than rows without
                        // paths.
                        if (volume == null) {
                            result.success(emptyList<Map<String, Any?>>())
                        } else {
                            result.success(
                                ScheduleStore.all(context)
                                    .filter { it.startAtMs <= now && it.endAtMs > now }
                                    .map { rec ->
                                        val archived =
                                            RecordingService.outputPath(
                                                volume, rec.title, rec.startAtMs,
                                            )
                                        rec.toMap() + mapOf("path" to archived.absolutePath)
                                    },
                            )
                        }
                    }
                    // Where a recording would land right now, as the service itself picks it.
                    "target" -> {
                        // A null volume answers null; removability defaults to false when the
                        // platform check throws, as it does for a path it doesn't see as a storage
                        // device.
                        val best = RecordingService.bestVolume(context)
                        result.success(
                            best?.let {
                                val removable =
                                    runCatching { Environment.isExternalStorageRemovable(it) }
                                        .getOrDefault(false)
                                mapOf(
                                    "path" to it.absolutePath,
                                    "freeBytes" to it.usableSpace,
                                    "removable" to removable,
                                )
                            },
                        )
                    }
                    // Bytes free on internal storage; -1 on any failure.
                    "internalFreeBytes" -> {
                        val free =
                            runCatching {
                                // availableBytes counts the bytes free and available to apps, read
                                // from the app's own files directory.
                                StatFs(context.filesDir.absolutePath).availableBytes
                            }.getOrDefault(-1L)
                        result.success(free)
                    }
                    // Start recording this stream immediately (default length 6h).
                    "recordNow" -> {
                        val url = call.argument<String>("url")
                        // The default is a single recording's 6 h cap.
                        val durationMs = call.argument<Number>("durationMs")?.toLong() ?: RecordingRule.MAX_DURATION_MS
                        // The volume is checked before anything is stored, so without writable
                        // storage the call fails with bad_args and leaves no row behind.
                        val volume = RecordingService.bestVolume(context)
                        if (url.isNullOrEmpty() || volume == null) {
                            result.error("bad_args", "url + writable storage required", null)
                        } else {
                            val now = System.currentTimeMillis()
                            // Starts at the call time with an id of the current seconds, e.g. now
                            // = 1_700_000_000_456 ms gives id 1_700_000_000 and startAtMs
                            // 1_700_000_000_456.
                            val scheduled =
                                ScheduledRecording(
                                    id = (now / 1000).toInt(),
                                    title = call.argument<String>("title") ?: "Recording",
                                    url = url,
                                    startAtMs = now,
                                    durationMs = durationMs,
                                    channelId = call.argument<String>("channelId") ?: "",
                                    playlistId = call.argument<String>("playlistId") ?: "",
                                )
                            val stored = ScheduleStore.insert(context, scheduled)
                            // The service is started directly with the stored id; no alarm is
                            // armed for a recording that begins now.
                            RecordingService.start(context, stored.id)
                            // The answered path is built from the chosen volume and the title and
                            // start time in `scheduled`.
                            val archived =
                                RecordingService.outputPath(volume, scheduled.title, scheduled.startAtMs)
                            result.success(stored.toMap() + mapOf("path" to archived.absolutePath))
                            askForNotificationsOnce()
                        }
                    }
                    "setPlaylistLocked" -> {
                        // Only a Boolean true locks; a missing value, false, or another type such
                        // as the string "true" counts as unlocking.
                        val locked = call.argument<Any>("locked") == true
                        val saved = PlaylistLock.set(context, locked)
                        // Locking stops a running recording; unlocking re-arms the alarms.
                        if (saved && locked) {
                            // Running is judged from the store with the same start/end test; if
                            // reading it throws, nothing is taken as running and no stop is sent.
                            // The stop intent carries no EXTRA_ID.
                            val hadRunning =
                                runCatching {
                                    val now = System.currentTimeMillis()
                                    ScheduleStore.all(context).any {
                                        it.startAtMs <= now && it.endAtMs > now
                                    }
                                }.getOrDefault(false)
                            if (hadRunning) {
                                runCatching {
                                    startService(
                                        Intent(context, RecordingService::class.java)
                                            .setAction(RecordingService.ACTION_STOP),
                                    )
                                }
                            }
                        } else if (saved) {
                            // Unlocking rebuilds every alarm; when PlaylistLock.set reports false,
                            // neither branch runs and the call still answers true.
                            runCatching {
                                RecordingAlarm.rearmAll(context)
                            }
                        }
                        result.success(true)
                    }
                    // --- Recurring rules ---
                    "ruleSave" -> {
                        val raw = call.argument<Map<String, Any?>>("rule")
                        // fromMap answers null for a map it rejects; the error text spells out the
                        // limits Dart must keep.
                        val rule = raw?.let { RecordingRule.fromMap(it) }
                        if (rule == null) {
                            result.error(
                                "bad_args",
                                "rule needs ruleId, url, startMinute 0..1439, " +
                                    "durationMs 1ms..6h, daysMask 1..127",
                                null,
                            )
                        } else {
                            val now = System.currentTimeMillis()
                            val saved = RecurringRules.save(context, rule, now)
                            val described = RecurringRules.describe(context, saved.ruleId, now)
                            // describe can return null, in which case the saved rule's own map is
                            // answered instead.
                            result.success(described ?: saved.toMap())
                            askForNotificationsOnce()
                        }
                    }
                    "ruleSkipNext" -> {
                        val ruleId = call.argument<String>("ruleId")
                        if (ruleId.isNullOrEmpty()) {
                            result.error("bad_args", "ruleId required", null)
                        } else {
                            // Each rule call passes the current time, so RecurringRules works
                            // against one fixed now for the whole call.
                            result.success(
                                RecurringRules.skipNext(context, ruleId, System.currentTimeMillis()),
                            )
                        }
                    }
                    "ruleDelete" -> {
                        val ruleId = call.argument<String>("ruleId")
                        if (ruleId.isNullOrEmpty()) {
                            result.error("bad_args", "ruleId required", null)
                        } else {
                            // stopRunning defaults to false when Dart leaves it out.
                            val stopRunning = call.argument<Boolean>("stopRunning") ?: false
                            RecurringRules.delete(
                                context,
                                ruleId,
                                stopRunning,
                                System.currentTimeMillis(),
                            )
                            result.success(true)
                        }
                    }
                    "ruleSetEnabled" -> {
                        val ruleId = call.argument<String>("ruleId")
                        val enabled = call.argument<Boolean>("enabled")
                        // enabled must be sent explicitly; a missing flag is an error, not a
                        // default.
                        if (ruleId.isNullOrEmpty() || enabled == null) {
                            result.error("bad_args", "ruleId + enabled required", null)
                        } else {
                            result.success(
                                RecurringRules.setEnabled(
                                    context, ruleId, enabled, System.currentTimeMillis(),
                                ),
                            )
                        }
                    }
                    "ruleUpdateUrl" -> {
                        val ruleId = call.argument<String>("ruleId")
                        val url = call.argument<String>("url")
                        if (ruleId.isNullOrEmpty() || url.isNullOrEmpty()) {
                            result.error("bad_args", "ruleId + url required", null)
                        } else {
                            result.success(
                                RecurringRules.updateUrl(context, ruleId, url, System.currentTimeMillis()),
                            )
                        }
                    }
                    "ruleList" ->
                        result.success(RecurringRules.list(context, System.currentTimeMillis()))
                    "canBeExact" -> result.success(RecordingAlarm.canBeExact(context))
                    "requestExactAlarm" -> {
                        // API 31+: opens the exact-alarm settings page; true if it opened.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !RecordingAlarm.canBeExact(context)) {
                            // isSuccess only means startActivity did not throw, not that the user
                            // allowed exact alarms; devices below API 31, or ones already allowed,
                            // answer false.
                            val asked =
                                runCatching {
                                    startActivity(
                                        Intent(
                                            Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                                            Uri.parse("package:$packageName"),
                                        ),
                                    )
                                }.isSuccess
                            result.success(asked)
                        } else {
                            result.success(false)
                        }
                    }
                    else -> result.notImplemented()
                }
            }

        // Transcode proxies: a live pipeline, a VOD pipeline and a separate
        // pipeline for local files.
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "cobratv/transcode",
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "start" -> {
                    val url = call.argument<String>("url")
                    if (url.isNullOrEmpty()) {
                        result.error("bad_args", "url required", null)
                    } else {
                        // The previous live pipeline is stopped before a new one is built, so at
                        // most one live proxy exists; unlike the VOD starts, this start runs on
                        // the platform thread.
                        transcodePipeline?.stop()
                        val pipeline = TranscodePipeline(null)
                        transcodePipeline = pipeline
                        result.success(pipeline.start(url))
                    }
                }

                "stop" -> {
                    // With no pipeline running this is a no-op that still answers true.
                    transcodePipeline?.stop()
                    transcodePipeline = null
                    result.success(true)
                }
                // Starting may block, so run off the platform thread.
                "vodStart" -> {
                    val url = call.argument<String>("url")
                    if (url.isNullOrEmpty()) {
                        result.error("bad_args", "url required", null)
                    } else {
                        // The pipeline field is swapped on this worker thread, under the
                        // activity's lock. A start or stop that comes while this one runs
                        // replaces it, so it is stopped and answered as null. Any throw, even
                        // from stopping the old one, is answered as null.
                        Thread {
                            val play =
                                try {
                                    val pipeline = VodTranscodePipeline()
                                    synchronized(this) {
                                        vodPipeline?.stop()
                                        vodPipeline = pipeline
                                    }
                                    // start runs outside the lock, so a vodStop arriving meanwhile
                                    // doesn't wait for it; that stop clears the field, which the
                                    // identity check below then notices.
                                    val started = pipeline.start(url)
                                    synchronized(this) {
                                        // Reference identity, not equality: if call A starts and
                                        // call B swaps in its own pipeline before A finishes, A
                                        // finds B's instance here, stops its own and answers null.
                                        if (vodPipeline === pipeline) {
                                            started
                                        } else {
                                            pipeline.stop()
                                            null
                                        }
                                    }
                                } catch (_: Throwable) {
                                    null
                                }
                            // Every path, including a throw, answers exactly once on the UI
                            // thread.
                            runOnUiThread { result.success(play) }
                        }.apply { isDaemon = true }.start()
                    }
                }

                "vodStop" -> {
                    // Because this holds the same lock, a vodStart between its swap and its
                    // identity check sees the field cleared and answers null.
                    synchronized(this) {
                        vodPipeline?.stop()
                        vodPipeline = null
                    }
                    result.success(true)
                }
                // Local-file pipeline, separate from the one above.
                "vodLocalStart" -> {
                    val url = call.argument<String>("url")
                    if (url.isNullOrEmpty()) {
                        result.error("bad_args", "url required", null)
                    } else {
                        // This field is independent of vodPipeline, so a VOD and a local stream
                        // can run at once, and stopping one leaves the other. It is swapped as
                        // vodPipeline is.
                        Thread {
                            val play =
                                try {
                                    val pipeline = VodTranscodePipeline()
                                    synchronized(this) {
                                        vodLocalPipeline?.stop()
                                        vodLocalPipeline = pipeline
                                    }
                                    // Apart from passing true to start, this follows vodStart step
                                    // for step, so the same race rules apply to vodLocalPipeline.
                                    val started = pipeline.start(url, true)
                                    synchronized(this) {
                                        if (vodLocalPipeline === pipeline) {
                                            started
                                        } else {
                                            pipeline.stop()
                                            null
                                        }
                                    }
                                } catch (_: Throwable) {
                                    null
                                }
                            runOnUiThread { result.success(play) }
                        }.apply { isDaemon = true }.start()
                    }
                }

                "vodLocalStop" -> {
                    // Stops only the local pipeline; a running VOD pipeline is left alone.
                    synchronized(this) {
                        vodLocalPipeline?.stop()
                        vodLocalPipeline = null
                    }
                    result.success(true)
                }
                else -> result.notImplemented()
            }
        }

        // Self-update: install a downloaded apk through the system installer,
        // and report/manage the "install unknown apps" grant.
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "cobratv/installer",
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "install" -> {
                    val path = call.argument<String>("path")
                    if (path.isNullOrEmpty()) {
                        result.error("no_path", "missing apk path", null)
                    } else {
                        try {
                            val apk = File(path)
                            // The authority must match a FileProvider declared for this package,
                            // and getUriForFile throws when the apk lies outside the provider's
                            // configured paths; both surface as install_failed with the exception
                            // message.
                            val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", apk)
                            val intent =
                                Intent(Intent.ACTION_VIEW).apply {
                                    setDataAndType(uri, "application/vnd.android.package-archive")
                                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    // The read grant lets the system installer open the content
                                    // URI; NEW_TASK starts the installer in its own task.
                                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                }
                            startActivity(intent)
                            // true only means the installer was launched, not that the install
                            // finished.
                            result.success(true)
                        } catch (e: Exception) {
                            result.error("install_failed", e.message, null)
                        }
                    }
                }
                // Free bytes left on the app's private volume; -1 on failure.
                "freeBytes" -> try {
                    val st = StatFs(filesDir.absolutePath)
                    // Free space is available blocks times block size, e.g. 1_000_000 blocks of
                    // 4096 bytes answer 4_096_000_000.
                    result.success(st.availableBlocksLong * st.blockSizeLong)
                } catch (e: Exception) {
                    result.success(-1L)
                }
                // Ask the OS to free `bytes` of app-private space, off the
                // platform thread. Never throws: returns false when unsupported
                // (before API 26) or when not enough can be allocated.
                "reclaimSpace" -> {
                    // A missing or non-positive byte count answers false without touching storage;
                    // the StorageManager calls below need API 26.
                    val bytes = call.argument<Number>("bytes")?.toLong() ?: 0L
                    if (bytes <= 0L || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        result.success(false)
                    } else {
                        Thread {
                            // Only allocate when the allocatable pool covers the request.
                            val ok =
                                try {
                                    // A null service fails the !! and lands in the catch,
                                    // answering false.
                                    val sm = getSystemService(StorageManager::class.java)!!
                                    val uuid = sm.getUuidForPath(filesDir)
                                    val allocatable = sm.getAllocatableBytes(uuid)
                                    // Comparing first means allocateBytes is only called when it
                                    // can cover the request, and allocateBytes may have the system
                                    // clear cached files to make room; asking for 200_000_000 with
                                    // 150_000_000 allocatable logs a warning and answers false.
                                    if (allocatable >= bytes) {
                                        sm.allocateBytes(uuid, bytes)
                                        Log.i(
                                            "CobraUpdate",
                                            "reclaimSpace: allocated $bytes bytes " +
                                                "(allocatable was $allocatable)",
                                        )
                                        true
                                    } else {
                                        Log.w(
                                            "CobraUpdate",
                                            "reclaimSpace: wanted $bytes, only $allocatable " +
                                                "allocatable",
                                        )
                                        false
                                    }
                                } catch (e: Throwable) {
                                    Log.w("CobraUpdate", "reclaimSpace failed: ${e.message}")
                                    false
                                }
                            runOnUiThread { result.success(ok) }
                        }.start()
                    }
                }
                "canInstall" -> {
                    val allowed =
                        if (Build.VERSION.SDK_INT >=
                            Build.VERSION_CODES.O
                        ) {
                            // From API 26 the grant is per app and is read here; older versions
                            // have no per-app grant, so true is answered.
                            packageManager.canRequestPackageInstalls()
                        } else {
                            true
                        }
                    result.success(allowed)
                }
                "openInstallSettings" -> {
                    try {
                        // Below API 26 nothing is opened; that case and any launch failure still
                        // answer true.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            startActivity(
                                Intent(
                                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:$packageName"),
                                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                            )
                        }
                    } catch (_: Exception) {
                    }
                    result.success(true)
                }
                else -> result.notImplemented()
            }
        }
    }

    // --- Media (MediaStore) helpers ---

    // The permission(s) this app needs to read its local media. Android 13+ splits
    // READ_EXTERNAL_STORAGE into per-type grants; anything below has the single one.
    private fun requiredMediaPermissions(): Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Both per-type grants are requested together in video-then-audio order, so
            // grantResults comes back in that order.
            arrayOf(Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO)
        } else {
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        }

    // Granted if holding ANY of the required read permissions.
    private fun hasMediaPermission(): Boolean =
        requiredMediaPermissions().any {
            // Holding either grant is enough here, while queryMedia checks the grant for the type
            // it lists, so this can be true while one listing comes back empty.
            ContextCompat.checkSelfPermission(
                this,
                it,
            ) == PackageManager.PERMISSION_GRANTED
        }

    /**
     * Single-permission check used by queryMedia and the notification ask.
     */
    private fun granted(perm: String): Boolean =
        ContextCompat.checkSelfPermission(
            this,
            perm,
        ) == PackageManager.PERMISSION_GRANTED

    // One outstanding media permission ask at a time. A second ensurePermission
    // while one is in flight answers "not granted" immediately.
    private var pendingMediaPermission: MethodChannel.Result? = null
    /**
     * Distinct request codes let onRequestPermissionsResult tell the media answer from the
     * notification answer.
     */
    private val mediaPermRequestCode = 7321

    // Notifications get asked once; the asked-flag is persisted before the request.
    private val permissionPrefs = "cobratv_permissions"
    /**
     * Kept in the permissionPrefs file; true once a notification request has been made.
     */
    private val notificationsAskedKey = "notifications_asked"
    private val notificationPermRequestCode = 7322

    /**
     * Asks for POST_NOTIFICATIONS on API 33+ only, at most once per stored flag, and never while a
     * media request is pending. The returns inside runCatching leave this whole function, because
     * runCatching is inline, and any throw is swallowed.
     */
    private fun askForNotificationsOnce() {
        runCatching {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
            if (granted(Manifest.permission.POST_NOTIFICATIONS)) return
            // Never collide with an in-flight media-permission request.
            if (pendingMediaPermission != null) return
            val prefs = getSharedPreferences(permissionPrefs, MODE_PRIVATE)
            if (prefs.getBoolean(notificationsAskedKey, false)) return
            // The flag is written before requesting, so the ask is not repeated even if no result
            // ever arrives; onRequestPermissionsResult clears it only for an empty result.
            prefs.edit().putBoolean(notificationsAskedKey, true).apply()
            requestPermissions(
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                notificationPermRequestCode,
            )
        }
    }

    // Reads an int system property via reflection; `unset` when absent or on failure.
    private fun debugPropInt(
        name: String,
        unset: Int = 0,
    ): Int = try {
        // SystemProperties is not public API, so it is reached by reflection; a missing class or
        // method, or any other throw, yields `unset`.
        Class.forName("android.os.SystemProperties")
            .getMethod("getInt", String::class.java, Int::class.javaPrimitiveType)
            .invoke(null, name, unset) as Int
    } catch (_: Throwable) {
        unset
    }

    /**
     * Answers true at once when already granted; otherwise stores the Result and requests, leaving
     * the answer to onRequestPermissionsResult.
     */
    private fun ensureMediaPermission(result: MethodChannel.Result) {
        if (hasMediaPermission()) {
            result.success(true)
            return
        }
        if (pendingMediaPermission != null) {
            result.success(false)
            return
        }

        // Stored before the request so the callback can find it; while it is set,
        // askForNotificationsOnce holds back.
        pendingMediaPermission = result
        requestPermissions(requiredMediaPermissions(), mediaPermRequestCode)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        // super runs first so the base class still receives every permission result.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == mediaPermRequestCode) {
            // True if any one permission was granted, e.g. on API 33 video denied and audio
            // granted gives [DENIED, GRANTED] and answers true; an empty array answers false.
            val any = grantResults.isNotEmpty() && grantResults.any { it == PackageManager.PERMISSION_GRANTED }
            pendingMediaPermission?.success(any)
            // Clearing the field lets the next ensurePermission ask again and unblocks the
            // notification ask.
            pendingMediaPermission = null
        }
        // An empty result means the ask was interrupted, so allow asking again.
        if (requestCode == notificationPermRequestCode && grantResults.isEmpty()) {
            runCatching {
                getSharedPreferences(permissionPrefs, MODE_PRIVATE)
                    .edit().putBoolean(notificationsAskedKey, false).apply()
            }
        }
    }

    // Storage options for recordings: the first external files dir is internal,
    // every further one is treated as USB / SD.
    private fun recordingVolumes(): List<Map<String, Any?>> {
        val out = ArrayList<Map<String, Any?>>()
        // getExternalFilesDirs lists the primary volume first and leaves null entries for volumes
        // that aren't currently available; those are skipped.
        val volumes = getExternalFilesDirs(Environment.DIRECTORY_MOVIES)
        volumes.forEachIndexed { i, dir ->
            if (dir == null) return@forEachIndexed
            // Each volume is handled separately, so one whose checks throw drops out without
            // losing the others.
            runCatching {
                if (!dir.exists()) dir.mkdirs()
                // The index counts skipped null entries too, so only position 0 is primary;
                // [internal, null, sd] yields two rows, the second labelled USB / SD and
                // removable.
                val primary = i == 0
                out.add(
                    mapOf(
                        "path" to dir.absolutePath,
                        "label" to if (primary) "Internal storage" else "USB / SD storage",
                        "freeBytes" to dir.usableSpace,
                        "totalBytes" to dir.totalSpace,
                        "removable" to !primary,
                    ),
                )
            }
        }
        return out
    }

    // A still frame and a runtime off the same file in one pass.
    private fun recordingPoster(path: String): Map<String, Any?> {
        val result = HashMap<String, Any?>()
        val file = File(path)
        // A missing or empty file answers an empty map, with neither duration nor thumb.
        if (!file.exists() || file.length() <= 0L) return result

        // durationMs is only included when TsProbe gives a positive value.
        val durationMs = TsProbe.fileDurationMs(file)
        if (durationMs > 0L) result["durationMs"] = durationMs

        // Key on size too so a recording that is still being written
        // invalidates its own cached poster instead of showing stale.
        val dir = File(cacheDir, "thumbs").also { if (!it.exists()) it.mkdirs() }
        // A negative hash has its minus sign replaced with n, e.g. hash -12345 and size 1048576
        // give rec_n12345_1048576.jpg; once the file grows the key changes and a fresh poster is
        // grabbed.
        val key = "rec_${path.hashCode().toString().replace("-", "n")}_${file.length()}"
        val jpg = File(dir, "$key.jpg")
        // A cached poster is answered together with the duration probed above.
        if (jpg.exists() && jpg.length() > 0L) {
            result["thumb"] = jpg.absolutePath
            return result
        }
        // FrameGrabber.poster writes the jpg; the thumb key is set only when it reports success.
        if (FrameGrabber.poster(this, path, jpg)) {
            result["thumb"] = jpg.absolutePath
        }
        return result
    }

    // Thumbnail for one MediaStore item, cached on disk. Returns the absolute
    // cache path, or null when none could be made.
    private fun thumbnail(
        id: Long,
        video: Boolean,
    ): String? {
        // loadThumbnail needs API 29, so older devices and non-positive ids answer null without
        // touching the cache.
        if (id <= 0L || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null
        return try {
            val dir = File(cacheDir, "thumbs").also { if (!it.exists()) it.mkdirs() }
            val prefix = if (video) "v" else "a"
            // Video and audio ids are separate, so the prefix keeps their cache files apart: video
            // id 42 caches as v_42.jpg, audio id 42 as a_42.jpg.
            val out = File(dir, "${prefix}_$id.jpg")

            // A non-empty cache file is returned without asking MediaStore again.
            if (out.exists() && out.length() > 0) return out.absolutePath

            val uri = if (video) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            // Requested at up to 320×320 and saved below as JPEG at quality 80.
            val bitmap = contentResolver.loadThumbnail(ContentUris.withAppendedId(uri, id), Size(320, 320), null)

            // Write under a unique temp name and rename into place, so `out`
            // only ever appears whole even if two extractions race.
            val tmp = File(dir, ".${prefix}_${id}_${System.nanoTime()}.tmp")
            FileOutputStream(tmp).use { stream ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream)
                stream.flush()
                // Syncing before the rename makes the bytes durable before the final name appears.
                stream.fd.sync()
            }
            bitmap.recycle()
            // When the rename fails the temp file is removed, and the check below answers whatever
            // `out` holds, which may come from a concurrent call.
            if (!tmp.renameTo(out)) tmp.delete()

            // null here means no call produced a usable file.
            if (out.exists() && out.length() > 0) out.absolutePath else null
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Opens this app's details page in system settings; a failed launch is swallowed.
     */
    private fun openAppSettings() {
        try {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            intent.data = Uri.fromParts("package", packageName, null)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        } catch (_: Exception) {
        }
    }

    // Newest-first MediaStore listing of local video or audio, capped at 1000 rows.
    private fun queryMedia(video: Boolean): List<Map<String, Any?>> {
        val out = ArrayList<Map<String, Any?>>()
        // Each listing checks its own type's grant, so on API 33+ videos need READ_MEDIA_VIDEO and
        // audio needs READ_MEDIA_AUDIO; lacking it answers an empty list.
        val perm =
            if (video) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    Manifest.permission.READ_MEDIA_VIDEO
                } else {
                    Manifest.permission.READ_EXTERNAL_STORAGE
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    Manifest.permission.READ_MEDIA_AUDIO
                } else {
                    Manifest.permission.READ_EXTERNAL_STORAGE
                }
            }
        if (!granted(perm)) return out
        val uri = if (video) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        // These Audio.Media names are the shared media columns, so the same projection and sort
        // also work on the video table.
        val projection =
            arrayOf(
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.SIZE,
                MediaStore.Audio.Media.DURATION,
            )

        try {
            // Sorted by DATE_ADDED descending for newest first; a null cursor answers an empty
            // list.
            val cursor = contentResolver.query(uri, projection, null, null, "${MediaStore.Audio.Media.DATE_ADDED} DESC") ?: return out
            cursor.use { c ->
                val idCol = c.getColumnIndex(MediaStore.Audio.Media._ID)
                // getColumnIndex gives -1 for a column the provider lacks; each field then takes
                // the default used below instead of throwing.
                val dataCol = c.getColumnIndex(MediaStore.Audio.Media.DATA)
                val nameCol = c.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME)
                val sizeCol = c.getColumnIndex(MediaStore.Audio.Media.SIZE)
                val durCol = c.getColumnIndex(MediaStore.Audio.Media.DURATION)
                while (c.moveToNext()) {
                    val path = if (dataCol >= 0) c.getString(dataCol) else null
                    // Rows without a file path are skipped and don't count toward the cap.
                    if (path.isNullOrEmpty()) continue
                    val row = HashMap<String, Any?>()
                    row["id"] = if (idCol >= 0) c.getLong(idCol) else 0L
                    row["path"] = path
                    // Without a display name the last path segment is used, e.g.
                    // /sdcard/Movies/clip.mp4 gives clip.mp4.
                    row["name"] = if (nameCol >= 0) c.getString(nameCol) else path.substringAfterLast('/')
                    row["size"] = if (sizeCol >= 0) c.getLong(sizeCol) else 0L
                    row["duration"] = if (durCol >= 0) c.getLong(durCol) else 0L
                    out.add(row)
                    // The cap counts kept rows, so at most 1000 reach Dart even when the store
                    // holds more.
                    if (out.size >= 1000) break
                }
            }
        } catch (_: Exception) {
            // leave whatever we gathered
        }
        return out
    }
}
