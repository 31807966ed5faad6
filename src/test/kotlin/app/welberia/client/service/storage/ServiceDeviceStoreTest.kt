package app.welberia.client.service.storage

import app.welberia.client.BuildConfig
import app.welberia.host.AndroidKeyStoreStandIn
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The device store that S5's connect and S9's TV sign-in write the device's identity to. */
@RunWith(RobolectricTestRunner::class)
class ServiceDeviceStoreTest {
    @Test
    fun aFailedFirstWriteLeavesTheStoreUsable() {
        AndroidKeyStoreStandIn.install()
        val application = RuntimeEnvironment.getApplication()
        val store = AndroidEncryptedServiceDeviceStore.get(application)
        // The disk refuses the first write (its new file can't be made); once it is back, the identity is made and kept.
        val refused = File(application.noBackupFilesDir, "service-device-store.bin.new").toPath()
        Files.createSymbolicLink(refused, refused.resolveSibling("missing/store"))
        val failed = runCatching { runBlocking { store.getOrCreate(BuildConfig.CONTROL_BASE_URL, "account-1") } }
        assertEquals("storage_write_failed", (failed.exceptionOrNull() as ServiceDeviceStorageException).code)
        Files.delete(refused)
        val identity = runBlocking { store.getOrCreate(BuildConfig.CONTROL_BASE_URL, "account-1") }
        assertEquals(identity, runBlocking { store.getOrCreate(BuildConfig.CONTROL_BASE_URL, "account-1") })
    }
}
