/*
 * Pairs a TV-mode model with a phone account end to end. The model starts pairing, meets a storage
 * failure, retries, and shows a code that the phone approves through the api, while the model
 * polls. The config qualifier and the UiModeManager shadow both make the app see a television. In
 * the user build the pairing ends in the Account phase for the phone's account; in the admin build
 * the app must stay signed out.
 */
package app.welberia.client.service

import android.app.UiModeManager
import android.content.res.Configuration
import app.welberia.client.BuildConfig
import app.welberia.client.service.ServiceFlow.await
import app.welberia.client.service.api.ControlFixture
import app.welberia.client.service.pairing.TvPairingStage
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** S9: a TV shows a pairing code, a phone approves it, the TV polls and signs in (the admin app takes no paired session). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "+television")
class ServiceTvSignInTest {
    @Test
    fun tvSignsInByPairing() {
        val api = ServiceFlow.api()
        val admin = ServiceFlow.admin(api)
        val phone = runBlocking { ControlFixture.approvedUser(api, admin) }
        val application = RuntimeEnvironment.getApplication()
        // The television mode is set before the model is built.
        shadowOf(application.getSystemService(UiModeManager::class.java)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        val model = ServiceFlow.model()
        model.await { it.phase == ServicePhase.SignedOut && !it.busy }
        // The disk refuses the pairing store's first write (its new file can't be made); once it is back, Retry pairs.
        val refused = File(application.noBackupFilesDir, "service-tv-pairing.bin.new").toPath()
        // A symbolic link to a path inside a directory that doesn't exist makes creating the
        // store's new file fail.
        Files.createSymbolicLink(refused, refused.resolveSibling("missing/store"))
        model.handle(ServiceAction.StartTvPairing)
        // The failed write must surface as the pairing's storage_write_failed error.
        model.await { it.tvPairing?.error == "storage_write_failed" }
        // Removing the link lets writes succeed again before the retry.
        Files.delete(refused)
        model.handle(ServiceAction.RetryTvPairing)
        val shown = model.await { it.tvPairing?.stage == TvPairingStage.WAITING }.tvPairing!!
        // The code shown to the user has 8 characters.
        assertEquals(8, shown.displayCode!!.length)
        runBlocking {
            // The phone looks the request up first, because approval needs the current device-list
            // revision; the TV is approved into slot 1.
            val lookup = api.lookupTvPairing(phone.token, shown.requestId!!)
            api.approveTvPairing(phone.token, shown.requestId!!, lookup.devices.revision, 1)
        }
        if (BuildConfig.IS_ADMIN_APP) {
            // The admin build ends the wait at either the retry stage or an error, then must still
            // be signed out.
            model.await { it.tvPairing?.stage == TvPairingStage.RETRY || it.tvPairing?.error != null }
            assertEquals(ServicePhase.SignedOut, model.state.value.phase)
        } else {
            val signedIn = model.await { it.phase == ServicePhase.Account && !it.busy }
            assertEquals(phone.account.id, signedIn.account!!.id)
        }
    }
}
