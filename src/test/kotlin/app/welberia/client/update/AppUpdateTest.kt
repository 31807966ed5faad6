/*
 * Checks how UpdateController checks for, downloads and installs a package, against an update
 * offer that each test sets on the control service through offer(). One controller is built per
 * test, after ControlFixture.api() and HostPackages.install(..., installsAllowed = false), so
 * package installs start out not permitted and the permission step comes first. Each suspend call
 * runs to its end inside runBlocking, and the test reads controller.state afterwards. Downloaded
 * files go to filesDir/update-apks, which downloads() lists.
 */
package app.welberia.client.update

import android.content.Intent
import android.provider.Settings
import app.welberia.client.BuildConfig
import app.welberia.client.service.api.ControlFixture
import app.welberia.host.HostPackages
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The update section's controller, built as WelbeRiaUpdateSection builds it, against the control stand-in offering
 * the packages the build made: the same version, a newer one, and a newer one damaged in transfer.
 */
@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    private val application = RuntimeEnvironment.getApplication()
    /**
     * run fixes the order: the fixture and the package host are in place before the controller is
     * built from the build's control URL and flavour.
     */
    private val controller = run {
        ControlFixture.api()
        HostPackages.install(application, installsAllowed = false)
        UpdateController(application, BuildConfig.CONTROL_BASE_URL, BuildConfig.IS_ADMIN_APP)
    }

    /**
     * The offer endpoint must answer 204 to accept the offer. The JSON is built by string template
     * from version and corrupt.
     */
    private fun offer(version: String, corrupt: Boolean = false) =
        assertEquals(204, ControlFixture.standIn("/stand-in/app-update", """{"version_name": "$version", "corrupt": $corrupt}"""))

    private fun check(): UpdateUiState.Ready {
        runBlocking { controller.check(this) }
        // The cast fails the test if the check ended in any state other than Ready.
        return controller.state as UpdateUiState.Ready
    }

    /**
     * orEmpty treats a missing folder as no downloads.
     */
    private fun downloads() = File(application.filesDir, "update-apks").list().orEmpty().toList()

    @Test
    fun sameVersionIsUpToDate() {
        offer(BuildConfig.VERSION_NAME)
        runBlocking { controller.check(this) }
        assertEquals(UpdateUiState.Latest, controller.state)
    }

    @Test
    fun newerVersionDownloadsVerifiesAndOpensTheInstaller() {
        offer("0.3.14-preview")
        val offered = check().manifest
        // The offered package's version is read back as code 15 with the name that was offered.
        assertEquals(15L to "0.3.14-preview", offered.versionCode to offered.versionName)
        runBlocking { controller.download(this, offered) }
        val artifact = (controller.state as UpdateUiState.Ready).artifact!!
        // Android's installer may not be opened yet: the app asks for the permission first.
        runBlocking { controller.install(this, artifact) }
        // Because installs are not allowed, the first install attempt only asks for the
        // permission.
        assertEquals(ReadyStatus.PermissionRequired, (controller.state as UpdateUiState.Ready).status)
        // The permission request opens the system settings page for this package's
        // unknown-app-sources permission.
        val settings = shadowOf(application).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES to "package:${application.packageName}", settings.action to settings.dataString)
        // Granting the permission and then calling onResume, as happens on the way back from
        // settings, moves the status to PermissionReturned.
        shadowOf(application.packageManager).setCanRequestPackageInstalls(true)
        controller.onResume()
        assertEquals(ReadyStatus.PermissionReturned, (controller.state as UpdateUiState.Ready).status)
        runBlocking { controller.install(this, artifact) }
        assertEquals(ReadyStatus.InstallerOpened, (controller.state as UpdateUiState.Ready).status)
        val installer = shadowOf(application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        // update_file_paths shares files/update-apks/ as "updates".
        assertEquals("content://app.welberia.vpn.updates/updates/${artifact.file.name}", installer.dataString)
        assertEquals("application/vnd.android.package-archive", installer.type)
        // The installer must be able to read the shared content URI.
        assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // Only the downloaded package stays in the folder.
        assertEquals(listOf(artifact.file.name), downloads())
    }

    @Test
    fun corruptedDownloadIsRefusedAndRemoved() {
        offer("0.3.14-preview", corrupt = true)
        val offered = check().manifest
        runBlocking { controller.download(this, offered) }
        // A corrupted package ends the download as failed, and nothing is left in the folder.
        assertEquals(UpdateUiState.DownloadFailed, controller.state)
        assertEquals(emptyList<String>(), downloads())
    }
}
