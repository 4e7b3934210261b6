// Stand-in for Flutter's PlatformView: a native view embedded in the Dart widget tree.
package io.flutter.plugin.platform

import android.view.View

interface PlatformView {
    fun getView(): View?
    fun dispose()
}
