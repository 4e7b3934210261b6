// Stand-in for Flutter's StandardMessageCodec: arguments pass through as objects, so it only marks
// which codec a platform view factory asked for.
package io.flutter.plugin.common

class StandardMessageCodec {
    companion object {
        @JvmField val INSTANCE = StandardMessageCodec()
    }
}
