package nz.co.ralvavia.cobratv.start

import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSurfaceView

/**
 * The device's compositor is a host: a SurfaceView has no surface until it is shown; [show] gives
 * its holder a real surface of the view's size and tells the holder's callbacks, as a device does.
 */
@Implements(SurfaceView::class)
class Screen : ShadowSurfaceView() {
    class Holder : FakeSurfaceHolder() {
        var shown: Surface? = null
        var frame = Rect()
        override fun getSurface(): Surface? = shown
        override fun getSurfaceFrame(): Rect = frame
    }

    private val holder = Holder()

    @Implementation
    override fun getHolder(): SurfaceHolder = holder

    override fun getFakeSurfaceHolder(): FakeSurfaceHolder = holder

    fun show(width: Int, height: Int) {
        holder.shown = Surface(SurfaceTexture(0))
        holder.frame = Rect(0, 0, width, height)
        holder.callbacks.toList().forEach {
            it.surfaceCreated(holder)
            it.surfaceChanged(holder, PixelFormat.RGBA_8888, width, height)
        }
    }
}
