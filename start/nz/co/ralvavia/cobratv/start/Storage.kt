package nz.co.ralvavia.cobratv.start

import android.os.storage.StorageManager
import java.io.File
import java.io.IOException
import java.util.UUID
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowStorageManager

/**
 * The device's storage is a host: one internal volume, this machine's disk under the app's data. What
 * can be allocated is its free space, and an allocation beyond that fails, as a device's does.
 */
@Implements(StorageManager::class)
class Storage : ShadowStorageManager() {
    private fun free(): Long = RuntimeEnvironment.getApplication().filesDir.usableSpace

    @Implementation
    protected fun getUuidForPath(path: File): UUID = StorageManager.UUID_DEFAULT

    @Implementation
    protected fun getAllocatableBytes(storageUuid: UUID): Long = free()

    @Implementation
    protected fun allocateBytes(storageUuid: UUID, bytes: Long) {
        if (bytes > free()) throw IOException("Failed to allocate $bytes bytes: only ${free()} free")
    }
}
