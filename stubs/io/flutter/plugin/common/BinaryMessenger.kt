// Stand-in for Flutter's engine (not served by any registry): the link between native channels and
// the Dart side. Calls travel as MethodCall objects instead of codec-encoded bytes.
package io.flutter.plugin.common

interface BinaryMessenger {
    /** Routes Dart's calls on [channel] to [handler]; null removes it. */
    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?)

    /** Delivers a native call on [channel] to Dart. */
    fun send(channel: String, call: MethodCall)
}
