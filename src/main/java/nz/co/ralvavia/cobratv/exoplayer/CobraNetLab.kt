/*
 * Benchmarks three Media3 HTTP data sources (the platform stack, OkHttp and Cronet) by streaming a
 * fixed-size sample from one URL through each in turn and logging throughput, time to first byte
 * and any error. Both entry points start a daemon thread that first logs device and link details,
 * then runs each client one after another so they never compete for bandwidth. rememberUrl stores
 * a URL in shared preferences, and runStandalone reads it back later. runStandalone also adds DNS
 * lookups, a fixed delay and a neutral reference download before the provider runs.
 */
package nz.co.ralvavia.cobratv.exoplayer

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.util.Log
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cronet.CronetDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import java.io.File
import java.net.InetAddress
import java.util.concurrent.Executors
import nz.co.ralvavia.cobratv.UrlScrub
import okhttp3.OkHttpClient
import org.chromium.net.CronetEngine

/**
 * In-app network benchmark — DefaultHttpDataSource vs OkHttp vs Cronet, on the
 * SAME connection and the SAME stream. Numbers go to logcat.
 *
 * Gated (cheap, file on device):  touch /sdcard/cobra_netlab
 */
object CobraNetLab {
    private const val TAG = "CobraNetLab"
    private const val PREFS = "cobra_netlab"
    private const val KEY_URL = "last_vod_url"

    /** Persist a stream URL so the fully-standalone run (no player ever touched)
     *  can read it. */
    fun rememberUrl(context: Context, url: String) {
        // Any failure is swallowed, so a missing URL later shows up only as the "no saved VOD url"
        // log line.
        try {
            context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY_URL, url).apply()
        } catch (_: Throwable) { }
    }

    /**
     * Each client stops at whichever comes first: 50,331,648 bytes or 45 seconds.
     */
    private const val SAMPLE_BYTES = 48L * 1024 * 1024   // 48 MB sample per client
    private const val MAX_SECONDS = 45L                  // time cap per client
    private const val UA = "VLC/3.0.20 LibVLC/3.0.20"
    /** Neutral reference download (not the provider). */
    private const val NEUTRAL_URL = "https://speed.cloudflare.com/__down?bytes=104857600"

    /**
     * Callers are expected to check this before running; nothing in this object calls it itself.
     */
    fun isArmed(): Boolean = File("/sdcard/cobra_netlab").exists()

    /**
     * FULLY STANDALONE — runs with NO player involved. Order: neutral first,
     * then the saved provider URL through DEFAULT→OKHTTP, then CRONET LAST.
     */
    fun runStandalone(context: Context) {
        // The preference is read on the calling thread before the worker starts, and it becomes
        // null on any failure.
        val providerUrl = try {
            context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_URL, null)
        } catch (_: Throwable) { null }

        // A daemon thread does not keep the process alive, so the lab ends silently if the app
        // exits first.
        Thread({
            try {
                logDevice(context)
                Log.i(TAG, "=== STANDALONE (no player) ===")

                // This fixed 60-second pause comes before every measurement, so the first result
                // appears at least a minute after the call.
                Thread.sleep(60_000)
                Log.i(TAG, "--- NEUTRAL (cloudflare, not the provider) ---")
                resolveAndLog("speed.cloudflare.com")
                bench("NEUTRAL", cronetFactory(context), NEUTRAL_URL)

                if (!providerUrl.isNullOrEmpty()) {
                    Log.i(TAG, "--- PROVIDER ---")
                    // A URL with no host gives an empty string, which resolveAndLog treats as a
                    // no-op.
                    resolveAndLog(Uri.parse(providerUrl).host ?: "")
                    bench("DEFAULT", defaultFactory(), providerUrl)
                    bench("OKHTTP", okhttpFactory(), providerUrl)
                    bench("CRONET", cronetFactory(context), providerUrl)
                } else {
                    Log.i(TAG, "no saved VOD url — play something once, then re-arm")
                }
                Log.i(TAG, "=== NET LAB COMPLETE ===")
            } catch (t: Throwable) {
                Log.i(TAG, "lab failed: ${t.javaClass.simpleName} ${UrlScrub.text(t.message)}")
            }
        }, "cobra-netlab").apply { isDaemon = true }.start()
    }

    private fun resolveAndLog(host: String) {
        if (host.isEmpty()) return
        try {
            // Every resolved address is listed, comma-separated, so both IPv4 and IPv6 results
            // show up when present.
            val addrs = InetAddress.getAllByName(host).joinToString { it.hostAddress ?: "?" }
            Log.i(TAG, "DNS $host -> $addrs")
        } catch (t: Throwable) {
            Log.i(TAG, "DNS $host FAILED ${t.javaClass.simpleName}: ${UrlScrub.text(t.message)}")
        }
    }

    /**
     * Unlike runStandalone, this runs with no delay, no DNS logging and no neutral reference,
     * against the URL it is given.
     */
    fun run(context: Context, url: String) {
        Thread({
            try {
                logDevice(context)
                bench("DEFAULT", defaultFactory(), url)
                bench("OKHTTP", okhttpFactory(), url)
                bench("CRONET", cronetFactory(context), url)
                Log.i(TAG, "=== NET LAB COMPLETE ===")
            } catch (t: Throwable) {
                Log.i(TAG, "lab failed: ${t.javaClass.simpleName} ${UrlScrub.text(t.message)}")
            }
        }, "cobra-netlab").apply { isDaemon = true }.start()
    }

    /**
     * Connect and read timeouts are set only here; the OkHttp and Cronet factories keep their
     * library defaults.
     */
    private fun defaultFactory(): DataSource.Factory =
        DefaultHttpDataSource.Factory()
            .setUserAgent(UA)
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(15_000)
            .setReadTimeoutMs(30_000)

    private fun okhttpFactory(): DataSource.Factory =
        OkHttpDataSource.Factory(OkHttpClient.Builder().build())
            .setUserAgent(UA)

    /**
     * If the engine cannot be built, the log line still carries the CRONET or NEUTRAL label even
     * though the platform stack did the work.
     */
    private fun cronetFactory(context: Context): DataSource.Factory {
        // A new engine and executor on every call means no connection or QUIC state is shared
        // between runs.
        // Without a Cronet provider the platform stack stands in, as in CobraHttp.
        val engine = runCatching {
            CronetEngine.Builder(context)
                .enableHttp2(true)
                .enableQuic(true)
                .build()
        }.getOrElse { return defaultFactory() }
        return CronetDataSource.Factory(engine, Executors.newSingleThreadExecutor())
            .setUserAgent(UA)
    }

    private fun bench(name: String, factory: DataSource.Factory, url: String) {
        val buf = ByteArray(64 * 1024)
        var got = 0L
        var firstByteMs = -1L
        val start = System.currentTimeMillis()
        var errCls = "none"
        var ds: DataSource? = null
        try {
            ds = factory.createDataSource()
            // The spec asks for bytes from 0 up to SAMPLE_BYTES, so a server that honours ranges
            // sends no more than the sample.
            ds.open(DataSpec.Builder().setUri(url).setPosition(0).setLength(SAMPLE_BYTES).build())
            while (got < SAMPLE_BYTES) {
                val n = ds.read(buf, 0, buf.size)
                // -1 marks the end of the input, which happens when the body is shorter than the
                // sample.
                if (n == -1) break
                // Timing starts before createDataSource, so ttfb includes connection setup and
                // open, not just the first read.
                if (firstByteMs < 0) firstByteMs = System.currentTimeMillis() - start
                got += n
                // The cap is checked only after a read returns, so a stalled read can overrun it
                // by up to that client's read timeout.
                if (System.currentTimeMillis() - start > MAX_SECONDS * 1000) break
            }
        } catch (t: Throwable) {
            // A failure still reports the bytes received before it, so a mid-stream error gives a
            // partial throughput figure.
            errCls = "${t.javaClass.simpleName}: ${UrlScrub.text(t.message)}"
        } finally {
            try { ds?.close() } catch (_: Throwable) {}
        }
        // Clamping to 1 ms avoids dividing by zero when open fails at once.
        val secs = ((System.currentTimeMillis() - start).coerceAtLeast(1)) / 1000.0
        // Example: 50,331,648 bytes in 10.0 s gives 402,653,184 bits / 10 / 1e6 = 40.27 Mbps
        // (decimal megabits).
        val mbps = (got * 8.0) / secs / 1_000_000.0
        Log.i(TAG, "%-8s %6.2f Mbps  got=%dMB in %.1fs  ttfb=%dms  err=%s"
            .format(name, mbps, got / (1024 * 1024), secs, firstByteMs, errCls))
    }

    private fun logDevice(context: Context) {
        val kind = try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val caps = cm.getNetworkCapabilities(cm.activeNetwork)
            // Ethernet is tested before Wi-Fi, so a network that reports both transports is logged
            // as ethernet.
            when {
                caps == null -> "none"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                else -> "other"
            }
        } catch (_: Throwable) { "?" }
        // Wi-Fi link detail (band/signal/speed).
        var freq = -1
        // These sentinels are logged unchanged when WifiManager is unavailable or throws.
        var rssi = 0
        var linkSpeed = -1
        var wifiGen = -1
        try {
            val wm = context.applicationContext
                .getSystemService(Context.WIFI_SERVICE) as WifiManager
            val info = wm.connectionInfo
            freq = info.frequency
            rssi = info.rssi
            linkSpeed = info.linkSpeed
            // wifiStandard exists only from API 30, so older devices log std=-1.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) wifiGen = info.wifiStandard
        } catch (_: Throwable) { }
        Log.i(TAG, "=== NET LAB === ${Build.MODEL} android=${Build.VERSION.RELEASE} " +
            "api=${Build.VERSION.SDK_INT} transport=$kind " +
            "wifi=${freq}MHz rssi=${rssi}dBm link=${linkSpeed}Mbps std=${wifiGen}")
    }
}
