/*
 * Builds the data-source factory for VOD requests, preferring a Cronet engine and otherwise using
 * the platform HTTP stack with the same agent and timeouts. engine is synchronized and runs its
 * build at most once: success is cached, and a failure leaves it null for good. activeEngineName
 * records which stack that attempt produced, so diagnostics can show it.
 */
package nz.co.ralvavia.cobratv.exoplayer

import android.content.Context
import android.util.Log
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cronet.CronetDataSource
import java.util.concurrent.Executors
import org.chromium.net.CronetEngine
import org.chromium.net.CronetProvider

/**
 * VOD HTTP stack. Uses Cronet (app-packaged provider preferred, HTTP/2 on,
 * QUIC and the HTTP cache off) when available, else the platform stack.
 * The engine is built once; a failed build is not retried.
 */
object CobraHttp {
    private const val TAG = "CobraHttp"
    const val UA = "VLC/3.0.20 LibVLC/3.0.20"

    @Volatile private var engine: CronetEngine? = null
    /**
     * Set before the build starts, so a build that throws is never tried again.
     */
    @Volatile private var tried = false

    /** Which stack is in use; "unset" until the engine was first requested. */
    @Volatile var activeEngineName: String = "unset"
        private set

    @Synchronized
    private fun engine(context: Context): CronetEngine? {
        if (tried) return engine
        tried = true
        engine = try {
            val enabled = CronetProvider.getAllProviders(context.applicationContext).filter { it.isEnabled }
            // Among enabled providers, the one with this name is used; without it a plain
            // CronetEngine.Builder is used.
            val provider = enabled.firstOrNull { it.name == "App-Packaged-Cronet-Provider" }
            val names = enabled.joinToString { "${it.name}/${it.version}" }
            Log.i(TAG, "cronet providers: $names -> using ${provider?.name ?: "default"}")
            val builder = provider?.createBuilder() ?: CronetEngine.Builder(context.applicationContext)
            val built = builder
                .enableHttpCache(CronetEngine.Builder.HTTP_CACHE_DISABLED, 0L)
                .enableHttp2(true)
                .enableQuic(false)
                .build()
            // The name records bundled or default provider plus the engine version, or the
            // platform plus the exception class on failure.
            activeEngineName = if (provider != null) "cronet-bundled/${built.versionString}"
            else "cronet-default/${built.versionString}"
            Log.i(TAG, "Cronet ready: ${built.versionString}")
            built
        } catch (e: Throwable) {
            Log.w(TAG, "Cronet unavailable (${e.javaClass.simpleName}) -- using platform stack")
            activeEngineName = "platform/${e.javaClass.simpleName}"
            null
        }
        return engine
    }

    fun vodFactory(context: Context): DataSource.Factory {
        val engine = engine(context)
        if (engine != null) {
            // Each returned factory gets its own single-thread executor for Cronet callbacks and
            // handles Set-Cookie requests.
            return CronetDataSource.Factory(engine, Executors.newSingleThreadExecutor())
                .setUserAgent(UA)
                .setConnectionTimeoutMs(15000)
                .setReadTimeoutMs(30000)
                .setHandleSetCookieRequests(true)
        }
        return DefaultHttpDataSource.Factory()
            .setUserAgent(UA)
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(15000)
            .setReadTimeoutMs(30000)
    }

    /**
     * Calling this also triggers the one-time engine build if it has not happened yet.
     */
    fun isCronetActive(context: Context): Boolean = engine(context) != null
}
