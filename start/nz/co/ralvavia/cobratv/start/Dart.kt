package nz.co.ralvavia.cobratv.start

import android.Manifest
import android.app.ActivityManager
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Looper
import android.graphics.SurfaceTexture
import android.view.KeyEvent
import android.view.SurfaceView
import android.view.TextureView
import android.view.ViewGroup
import com.sun.management.OperatingSystemMXBean
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import java.io.File
import java.lang.management.ManagementFactory
import java.util.concurrent.TimeUnit
import nz.co.ralvavia.cobratv.MainActivity
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowStatFs

/**
 * Plays the Dart side against MainActivity under Robolectric: calls channel methods, creates
 * platform views, lets time pass while playing Android's part (due alarms, started services,
 * started activities), and prints every reply, every message native code sends to Dart, every
 * notification and the app's own log lines.
 */
class Dart(private val out: (String) -> Unit = ::println) {
    var controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java)
        private set
    var activity: MainActivity = controller.setup().get()
        private set
    var engine: FlutterEngine = activity.flutterEngine!!
        private set
    private val app: Application = activity.application

    /** Everything native code sent to Dart, in order: channel, call. */
    val heard = ArrayList<Pair<String, MethodCall>>()
    val views = HashMap<Int, PlatformView>()
    private val services = HashMap<Class<*>, Service>()

    /** Called with each service Android makes, before its onCreate. */
    var onServiceCreated: (Service) -> Unit = {}
    private var startId = 0
    private var lastTick = System.nanoTime()

    init {
        Codecs.register()
        // StatFs is the device's: report this machine's real figures for the app's storage.
        val disk = activity.filesDir
        val blocks = { n: Long -> (n / ShadowStatFs.BLOCK_SIZE).coerceAtMost(Int.MAX_VALUE.toLong()).toInt() }
        ShadowStatFs.registerStats("/", blocks(disk.totalSpace), blocks(disk.freeSpace), blocks(disk.usableSpace))
        // So is the memory: this machine's.
        val machine = ManagementFactory.getOperatingSystemMXBean() as OperatingSystemMXBean
        shadowOf(app.getSystemService(ActivityManager::class.java)).setMemoryInfo(
            ActivityManager.MemoryInfo().apply { totalMem = machine.totalMemorySize; availMem = machine.freeMemorySize },
        )
        Notices.shown = out
        listen()
    }

    private fun listen() {
        engine.dartExecutor.toDart = { channel, call ->
            synchronized(heard) { heard.add(channel to call) }
            out("dart <- $channel ${call.method} ${json(call.arguments)}")
        }
    }

    /** What a channel call answered. */
    class Reply(val value: Any?, val error: String? = null, val notImplemented: Boolean = false)

    /**
     * Calls [method] on [channel] as Dart does and waits (up to [timeoutMs]) for the answer; an answer
     * that comes after the call timed out is printed when it comes.
     */
    fun call(channel: String, method: String, args: Any? = null, timeoutMs: Long = 30_000): Reply {
        val handler = engine.dartExecutor.handlers[channel] ?: error("no handler on $channel")
        var reply: Reply? = null
        var late = false
        fun answer(r: Reply) { if (late) show(channel, method, r) else reply = r }
        handler.onMethodCall(
            MethodCall(method, args),
            object : MethodChannel.Result {
                override fun success(result: Any?) = answer(Reply(result))
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                    answer(Reply(null, "$errorCode: $errorMessage"))
                override fun notImplemented() = answer(Reply(null, notImplemented = true))
            },
        )
        val deadline = System.currentTimeMillis() + timeoutMs
        while (reply == null && System.currentTimeMillis() < deadline) tick()
        late = reply == null
        return (reply ?: Reply(null, "timeout")).also { show(channel, method, it) }
    }

    private fun show(channel: String, method: String, r: Reply) = out(
        "reply $channel $method -> " + when {
            r.notImplemented -> "notImplemented"
            r.error != null -> "error ${r.error}"
            else -> json(r.value)
        },
    )

    /** Creates a platform view through the registered factory, as Flutter does, and shows it. */
    fun view(type: String, id: Int, params: Map<String, Any?>): PlatformView {
        val factory = engine.platformViewsController.registry.factories[type] ?: error("no factory $type")
        val v = factory.create(activity, id, params)
        v.getView()?.let {
            activity.addContentView(it, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
        // The compositor's part: a texture view gets its texture, a surface view its surface.
        when (val shown = v.getView()) {
            is TextureView -> shown.surfaceTextureListener?.onSurfaceTextureAvailable(SurfaceTexture(0), 1280, 720)
            is SurfaceView -> (Shadow.extract<Screen>(shown)).show(1280, 720)
        }
        views[id] = v
        out("view $type #$id created")
        return v
    }

    fun dispose(id: Int) {
        val v = views.remove(id) ?: return
        (v.getView()?.parent as? ViewGroup)?.removeView(v.getView())
        v.dispose()
        out("view #$id disposed")
    }

    /** Lets [ms] of real time pass while Android plays its part. */
    fun pass(ms: Long) {
        val deadline = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < deadline) tick()
    }

    /** Waits until [check] holds, for at most [ms]; answers whether it did. */
    fun waitFor(ms: Long, check: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < deadline) { if (check()) return true; tick() }
        return check()
    }

    fun key(code: Int, action: Int, repeat: Int, deviceId: Int, downTime: Long = 1L): Boolean {
        val handled = activity.dispatchKeyEvent(
            KeyEvent(downTime, downTime + repeat * 50L, action, code, repeat, 0, deviceId, 0),
        )
        out("key $code action=$action repeat=$repeat -> handled=$handled")
        return handled
    }

    private var answered: Any? = null

    /**
     * Grants [permissions] and answers the open permission dialog, if any, with the outcome. Exact
     * alarms are allowed (or not) as their settings page does, with the broadcast Android sends.
     */
    fun grant(permissions: List<String>, granted: Boolean) {
        if (Manifest.permission.SCHEDULE_EXACT_ALARM in permissions) {
            ShadowAlarmManager.setCanScheduleExactAlarms(granted)
            out("exact alarms allowed=$granted")
            broadcast(AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED)
            if (permissions.size == 1) return
        }
        if (granted) shadowOf(app).grantPermissions(*permissions.toTypedArray())
        else shadowOf(app).denyPermissions(*permissions.toTypedArray())
        val asked = shadowOf(activity).lastRequestedPermission ?: return
        if (asked === answered) return
        answered = asked
        val results = IntArray(asked.requestedPermissions.size) {
            if (granted && asked.requestedPermissions[it] in permissions) PackageManager.PERMISSION_GRANTED
            else PackageManager.PERMISSION_DENIED
        }
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results)
        out("dialog ${asked.requestedPermissions.joinToString()} -> granted=$granted")
    }

    fun broadcast(action: String) {
        app.sendBroadcast(Intent(action).setPackage(app.packageName))
        out("broadcast $action")
    }

    /** One turn of Android: the clock follows real time, due work runs, services and alarms move. */
    fun tick() {
        val now = System.nanoTime()
        val passed = TimeUnit.NANOSECONDS.toMillis(now - lastTick)
        lastTick = now
        shadowOf(Looper.getMainLooper()).idleFor(passed.coerceAtLeast(1), TimeUnit.MILLISECONDS)
        fireDueAlarms()
        runStartedServices()
        reportStartedActivities()
        reportLog()
        Thread.sleep(5)
    }

    private var logged = 0

    /** The app's own log lines (tags beginning with Cobra). */
    private fun reportLog() {
        val logs = ShadowLog.getLogs()
        for (i in logged until logs.size) logs[i].takeIf { it.tag.startsWith("Cobra") }?.let { out("log ${it.tag}: ${it.msg}") }
        logged = logs.size
    }

    /** Sends the action titled [title] of the newest notification that holds one. */
    fun tap(title: String) {
        val nm = app.getSystemService(NotificationManager::class.java)
        val posted = shadowOf(nm).activeNotifications
            .filter { n -> n.notification.actions.orEmpty().any { it.title.toString() == title } }
            .maxByOrNull { it.postTime }
        if (posted == null) { out("tap $title: no notification holds it"); return }
        out("tap $title on notification ${posted.id}")
        posted.notification.actions.first { it.title.toString() == title }.actionIntent.send()
    }

    /** Finishes MainActivity and launches it again, the app's data kept, as a user reopening the app. */
    fun relaunch() {
        views.keys.toList().forEach { dispose(it) }
        controller.pause().stop().destroy()
        controller = Robolectric.buildActivity(MainActivity::class.java)
        activity = controller.setup().get()
        engine = activity.flutterEngine!!
        listen()
        out("android: MainActivity relaunched")
    }

    private fun fireDueAlarms() {
        val am = shadowOf(app.getSystemService(AlarmManager::class.java))
        val now = System.currentTimeMillis()
        for (alarm in am.scheduledAlarms.filter { it.triggerAtTime <= now }) {
            out("android: alarm due")
            am.fireAlarm(alarm)
        }
    }

    private fun runStartedServices() {
        val shadow = shadowOf(app)
        while (true) {
            val stopped = shadow.nextStoppedService ?: break
            services.remove(Class.forName(stopped.component!!.className))?.onDestroy()
        }
        for ((cls, service) in services.entries.toList()) {
            if (shadowOf(service).isStoppedBySelf) { services.remove(cls); service.onDestroy() }
        }
        while (true) {
            val intent = shadow.nextStartedService ?: break
            val cls = Class.forName(intent.component!!.className)
            val service = services.getOrPut(cls) {
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildService(cls as Class<Service>, intent).get().also { onServiceCreated(it); it.onCreate() }
            }
            out("android: service ${cls.simpleName} ${intent.action ?: ""}")
            service.onStartCommand(intent, 0, ++startId)
        }
    }

    /** Activities Android was asked to start (settings pages, the installer). */
    val startedActivities = ArrayList<Intent>()

    private fun reportStartedActivities() {
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: break
            startedActivities.add(intent)
            out("android: startActivity ${intent.action} ${intent.data ?: ""} flags=0x${Integer.toHexString(intent.flags)}")
        }
    }

    /** Plays a file of steps, one JSON object a line. */
    fun play(steps: File) {
        var last: Any? = null
        steps.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
            val s = JSONObject(
                line.replace("\$reply", (last as? String) ?: "")
                    .replace("\$files", activity.filesDir.path).replace("\$cache", activity.cacheDir.path)
                    .replace(Regex("""\${'$'}now([+-]\d+)?""")) { (System.currentTimeMillis() + (it.groupValues[1].ifEmpty { "0" }).toLong()).toString() },
            )
            when {
                s.has("call") -> {
                    val args = if (s.has("args")) unwrap(s.get("args")) else null
                    last = call(s.getString("call"), s.getString("method"), args, s.optLong("timeoutMs", 30_000)).value
                }
                s.has("view") -> view(s.getString("view"), s.getInt("id"), unwrap(s.optJSONObject("params") ?: JSONObject()) as Map<String, Any?>)
                s.has("dispose") -> dispose(s.getInt("dispose"))
                s.has("wait") -> pass(s.getLong("wait"))
                s.has("key") -> key(
                    KeyEvent.keyCodeFromString("KEYCODE_" + s.getString("key").uppercase()),
                    if (s.optString("action", "down") == "up") KeyEvent.ACTION_UP else KeyEvent.ACTION_DOWN,
                    s.optInt("repeat", 0), s.optInt("deviceId", -1), s.optLong("downTime", 1L),
                )
                s.has("grant") -> grant(
                    (unwrap(s.getJSONArray("grant")) as List<*>).map { it.toString() }, s.optBoolean("answer", true),
                )
                s.has("broadcast") -> broadcast(s.getString("broadcast"))
                s.has("tap") -> tap(s.getString("tap"))
                s.has("relaunch") -> relaunch()
                s.has("media") -> MediaRows.add(s.getString("media"), unwrap(s.getJSONArray("rows")) as List<Map<String, Any?>>)
                s.has("frame") -> {
                    // The device's decoder is a host: give the retriever a still for the file.
                    ShadowMediaMetadataRetriever.addFrame(s.getString("frame"), 0L, Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888))
                    out("frame for ${s.getString("frame")}")
                }
                else -> out("unknown step $line")
            }
        }
    }

    companion object {
        fun json(v: Any?): String = when (v) {
            null -> "null"
            is String -> JSONObject.quote(v)
            else -> JSONObject.wrap(v)?.toString() ?: v.toString()
        }

        /** JSON to the plain maps, lists and numbers Flutter's codec would hand over. */
        fun unwrap(v: Any?): Any? = when (v) {
            is JSONObject -> v.keys().asSequence().associateWith { unwrap(v.get(it)) }
            is JSONArray -> (0 until v.length()).map { unwrap(v.get(it)) }
            JSONObject.NULL -> null
            else -> v
        }
    }
}
