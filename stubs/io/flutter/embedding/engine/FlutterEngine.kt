// Stand-in for Flutter's engine: holds the messenger Dart talks over and the platform view registry.
// Whoever plays the Dart side reads the registered handlers and factories and hears what native
// code sends through [DartExecutor.toDart].
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformViewFactory

class FlutterEngine(val context: Context) {
    class DartExecutor : BinaryMessenger {
        val handlers = HashMap<String, MethodChannel.MethodCallHandler>()
        var toDart: (String, MethodCall) -> Unit = { _, _ -> }
        val binaryMessenger: BinaryMessenger get() = this

        override fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
            if (handler == null) handlers.remove(channel) else handlers[channel] = handler
        }

        override fun send(channel: String, call: MethodCall) = toDart(channel, call)
    }

    class PlatformViewRegistry {
        val factories = HashMap<String, PlatformViewFactory>()

        fun registerViewFactory(viewTypeId: String, factory: PlatformViewFactory): Boolean =
            factories.put(viewTypeId, factory) == null
    }

    class PlatformViewsController {
        val registry = PlatformViewRegistry()
    }

    val dartExecutor = DartExecutor()
    val platformViewsController = PlatformViewsController()
}
