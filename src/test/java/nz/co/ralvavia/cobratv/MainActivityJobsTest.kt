/*
 * Runs each device, key, media and installer job through the Dart helper, which calls
 * MainActivity's channels and records what comes back. Some replies are deferred until a dialog
 * closes; these are seen through the printed lines, which the helper passes to its callback.
 * Started activities are checked only after dart.pass, because the launch comes after the reply.
 */
package nz.co.ralvavia.cobratv

import android.Manifest
import android.content.Intent
import android.provider.MediaStore
import android.provider.Settings
import android.view.KeyEvent
import com.sun.management.OperatingSystemMXBean
import java.io.File
import java.lang.management.ManagementFactory
import nz.co.ralvavia.cobratv.start.Dart
import nz.co.ralvavia.cobratv.start.MediaRows
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The device, key, media and installer jobs, each through MainActivity as Dart reaches it. */
@RunWith(RobolectricTestRunner::class)
class MainActivityJobsTest {
    /**
     * A synchronized list, so lines added from any thread are serialized.
     */
    private val printed = java.util.Collections.synchronizedList(ArrayList<String>())
    private val dart = Dart { printed += it }

    @Test
    fun deviceChannelAnswersItsMaps() {
        val machine = ManagementFactory.getOperatingSystemMXBean() as OperatingSystemMXBean
        // Shifting right by 20 turns a byte count into MiB.
        assertEquals((machine.totalMemorySize shr 20).toInt(), dart.call("cobratv/device", "totalRamMb").value)
        assertEquals(false, dart.call("cobratv/device", "isTv").value)
        val info = dart.call("cobratv/device", "deviceInfo").value as Map<*, *>
        assertEquals(35, info["sdk"])
        assertNull(info["mvOverlays"])
        val diag = dart.call("cobratv/device", "netDiag").value as Map<*, *>
        // With no failure yet, last_error is an empty string rather than absent.
        assertEquals("", diag["last_error"])
        assertTrue(diag.containsKey("http_engine"))
    }

    @Test
    fun backReachesDartOncePerPress() {
        val back = KeyEvent.KEYCODE_BACK
        assertTrue(dart.key(back, KeyEvent.ACTION_DOWN, 0, -1))
        assertTrue(dart.key(back, KeyEvent.ACTION_DOWN, 1, -1))
        assertTrue(dart.key(back, KeyEvent.ACTION_UP, 0, -1))
        // Down, a repeated down and an up are all consumed, but only one back call reaches the
        // player channel.
        assertEquals(listOf("back"), dart.heard.filter { it.first == "cobratv/ytplayer" }.map { it.second.method })
    }

    @Test
    fun repeatFromAGoneDeviceIsSwallowed() {
        val down = KeyEvent.KEYCODE_DPAD_DOWN
        assertTrue(dart.key(down, KeyEvent.ACTION_DOWN, 3, 42))
        // The same repeated down is consumed when the fourth argument is 42, and left to default
        // handling when it is -1.
        assertFalse(dart.key(down, KeyEvent.ACTION_DOWN, 3, -1))
    }

    @Test
    fun backBeforeTheChannelTakesTheDefaultPath() {
        // Clears the private field by reflection, which gives the state where the channel has not
        // been set yet.
        MainActivity::class.java.getDeclaredField("youtubeChannel").apply { isAccessible = true }.set(dart.activity, null)
        assertTrue(dart.key(KeyEvent.KEYCODE_BACK, KeyEvent.ACTION_DOWN, 0, -1))
        assertTrue(dart.key(KeyEvent.KEYCODE_BACK, KeyEvent.ACTION_UP, 0, -1))
        assertTrue(dart.heard.isEmpty())
    }

    @Test
    fun ensurePermissionAnswersWhenTheDialogCloses() {
        // The first request waits for the dialog, so a 200 ms timeout runs out. A second request
        // while it waits is answered false, and the waiting reply only shows up in printed once
        // grant closes the dialog.
        assertEquals("timeout", dart.call("cobratv/media", "ensurePermission", timeoutMs = 200).error)
        assertEquals(false, dart.call("cobratv/media", "ensurePermission").value)
        dart.grant(listOf(Manifest.permission.READ_MEDIA_VIDEO), true)
        assertTrue(printed.contains("reply cobratv/media ensurePermission -> true"))
        assertEquals(true, dart.call("cobratv/media", "hasPermission").value)
    }

    @Test
    fun listVideosNewestFirstWithTheGrant() {
        MediaRows.add(
            "video",
            listOf(
                mapOf("_id" to 1L, "_data" to "/sdcard/old.mp4", "_display_name" to "old.mp4", "date_added" to 1L),
                mapOf("_id" to 2L, "_data" to null, "_display_name" to "nopath.mp4", "date_added" to 3L),
                mapOf("_id" to 3L, "_data" to "/sdcard/new.mp4", "date_added" to 2L),
            ),
        )
        // Without the grant the list is empty. With it, rows come newest first by date_added: id 3
        // (date 2) then id 1 (date 1). Id 2 has the newest date but a null path and is left out.
        assertEquals(emptyList<Any>(), dart.call("cobratv/media", "listVideos").value)
        dart.grant(listOf(Manifest.permission.READ_MEDIA_VIDEO), true)
        val rows = dart.call("cobratv/media", "listVideos").value as List<*>
        assertEquals(listOf(3L, 1L), rows.map { (it as Map<*, *>)["id"] })
        assertEquals(emptyList<Any>(), dart.call("cobratv/media", "listAudio").value)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun thumbnailIsCachedAsAJpeg() {
        MediaRows.add("video", listOf(mapOf("_id" to 4L, "_data" to "/sdcard/a.mp4", "date_added" to 1L)))
        val path = dart.call("cobratv/media", "thumbnail", mapOf("id" to 4, "video" to true)).value as String
        // 0xFF 0xD8 is the JPEG start-of-image marker.
        assertEquals(listOf(0xFF, 0xD8), File(path).readBytes().take(2).map { it.toInt() and 0xFF })
        // A second call without the video flag returns the same cached path, and an unknown id
        // returns null.
        assertEquals(path, dart.call("cobratv/media", "thumbnail", mapOf("id" to 4)).value)
        assertNull(dart.call("cobratv/media", "thumbnail", mapOf("id" to -1)).value)
    }

    @Test
    fun storageJobs() {
        val volumes = dart.call("cobratv/media", "recordingVolumes").value as List<*>
        assertEquals("Internal storage", (volumes.first() as Map<*, *>)["label"])
        val f = File(dart.activity.filesDir, "gone.ts").apply { writeText("x") }
        assertEquals(true, dart.call("cobratv/media", "deleteFile", mapOf("path" to f.path)).value)
        // Deleting a file that is already gone answers false.
        assertEquals(false, dart.call("cobratv/media", "deleteFile", mapOf("path" to f.path)).value)
        assertEquals(true, dart.call("cobratv/media", "openAppSettings").value)
        dart.pass(20)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, dart.startedActivities.last().action)
        // An unknown method on the media channel is answered as not implemented.
        assertTrue(dart.call("cobratv/media", "nope").notImplemented)
    }

    @Test
    fun installStartsTheSystemInstallerWithAReadGrant() {
        val apk = File(dart.activity.filesDir, "update.apk").apply { writeText("apk") }
        assertEquals(true, dart.call("cobratv/installer", "install", mapOf("path" to apk.path)).value)
        dart.pass(20)
        val intent = dart.startedActivities.last()
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("content", intent.data?.scheme)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val outside = File.createTempFile("elsewhere", ".apk")
        // An APK outside the app's files directory is refused with install_failed, and a missing
        // path with no_path.
        assertTrue(dart.call("cobratv/installer", "install", mapOf("path" to outside.path)).error!!.startsWith("install_failed"))
        assertTrue(dart.call("cobratv/installer", "install", emptyMap<String, Any>()).error!!.startsWith("no_path"))
    }

    @Test
    fun installerGrantAndSpace() {
        assertEquals(false, dart.call("cobratv/installer", "canInstall").value)
        assertEquals(true, dart.call("cobratv/installer", "openInstallSettings").value)
        dart.pass(20)
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, dart.startedActivities.last().action)
        assertTrue((dart.call("cobratv/installer", "freeBytes").value as Long) > 0)
        // Asking for 0 bytes answers false, 1 MiB answers true, and twice the usable space answers
        // false.
        assertEquals(false, dart.call("cobratv/installer", "reclaimSpace", mapOf("bytes" to 0)).value)
        assertEquals(true, dart.call("cobratv/installer", "reclaimSpace", mapOf("bytes" to (1 shl 20))).value)
        val beyond = dart.activity.filesDir.usableSpace * 2
        assertEquals(false, dart.call("cobratv/installer", "reclaimSpace", mapOf("bytes" to beyond)).value)
    }
}
