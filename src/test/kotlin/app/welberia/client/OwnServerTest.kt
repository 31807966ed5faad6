/*
 * Drives the self-host setup flow of MainActivity against a VPS started for each test at an
 * address taken from the environment, and checks both the client state and what the VPS recorded.
 * Each test opens the activity, feeds UiAction values to handleAction and polls model.state with
 * await. setUpOwnServer follows the order the flow needs: a first setup that only learns the host
 * key, then TrustHost, then a second setup that installs. The last test calls
 * SshProvisioningRepository directly, with no UI, to check that the repository refuses a wrong
 * host key or a changed package and leaves nothing behind.
 */
package app.welberia.client

import android.os.Looper
import app.welberia.client.pairing.LocalPairingServer
import app.welberia.client.pairing.PairingLan
import app.welberia.client.pairing.PairingResult
import app.welberia.client.provision.AndroidProvisionPackage
import app.welberia.client.provision.ProvisionError
import app.welberia.client.provision.ProvisionPackageSource
import app.welberia.client.provision.ProvisionResult
import app.welberia.client.provision.SetupRequest
import app.welberia.client.provision.SshProvisioningRepository
import app.welberia.client.provision.SshTarget
import app.welberia.client.ui.ClientUiState
import app.welberia.client.ui.UiAction
import app.welberia.host.AndroidKeyStoreStandIn
import app.welberia.host.HostNetwork
import app.welberia.vps.StandInVps
import java.io.File
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The self-host face's own server (C1, C2, C6's enrollment of a TV) against the stand-in VPS, through MainActivity's action handler. */
@RunWith(RobolectricTestRunner::class)
class OwnServerTest {
    /**
     * Built per test instance with port 0 and a root password; if WELBERIA_VPS_ADDRESS is unset,
     * error throws here, so these tests only run where that variable is set.
     */
    private val vps = StandInVps(System.getenv("WELBERIA_VPS_ADDRESS") ?: error("run inside stubs/netns"), 0, "root-secret").start()

    /**
     * Runs after each test, even a failed one, so every VPS started here is closed.
     */
    @After
    fun stop() = vps.close()

    private fun open(): MainActivity {
        // Installed before the activity is built, so they are in place when setup() runs the
        // activity's lifecycle.
        AndroidKeyStoreStandIn.install()
        HostNetwork.install(RuntimeEnvironment.getApplication())
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Runs the main looper until the client state meets the condition. */
    private fun MainActivity.await(condition: (ClientUiState) -> Boolean): ClientUiState {
        // A 60-second deadline; on timeout, check fails with the last state, which shows where the
        // flow stopped.
        val end = System.currentTimeMillis() + 60_000
        while (!condition(model.state.value)) {
            check(System.currentTimeMillis() < end) { "state never came: ${model.state.value}" }
            // idleFor runs main-looper tasks due within 16 ms, and the real sleep gives work on
            // other threads time to progress; the loop needs both to see state that is posted from
            // either side.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            Thread.sleep(16)
        }
        return model.state.value
    }

    private fun MainActivity.setup(password: String): ClientUiState {
        handleAction(UiAction.Setup(vps.address, vps.port.toString(), "root", password.toCharArray()))
        // Waits for any of the three outcomes a setup can end in (a trust prompt, an error or a
        // notice), so the caller decides which one it expected.
        return await { !it.busy && (it.trust != null || it.error != null || it.notice != null) }
    }

    private fun MainActivity.setUpOwnServer(): ClientUiState {
        // The first call stops at the trust prompt, so its result is dropped. After TrustHost's
        // notice, the second call with the same password installs and returns the saved profile.
        setup("root-secret")
        handleAction(UiAction.TrustHost)
        await { it.notice != null }
        return setup("root-secret")
    }

    @Test
    fun setupTrustsTheHostKeyThenSavesTheProfile() {
        val activity = open()
        // While the key is untrusted, even a wrong password stops at the trust prompt with the VPS
        // fingerprint, so the key check comes before the password is tried.
        assertEquals(vps.fingerprint, activity.setup("wrong").trust?.fingerprint)
        activity.handleAction(UiAction.TrustHost)
        assertEquals("Отпечаток сохранён. Введите пароль и повторите проверку.", activity.await { it.notice != null }.notice)
        // Once the key is trusted, the wrong password reaches the server and comes back as an
        // error.
        assertEquals("Сервер не принял пароль. Проверьте данные SSH.", activity.setup("wrong").error)
        val done = activity.setup("root-secret")
        assertEquals("Сервер настроен. Можно подключаться.", done.notice)
        val profile = done.profiles.single { it.id == done.selectedId }
        // The profile's endpoint uses port 52077 on the VPS address, not the SSH port that setup
        // connected to.
        assertEquals(listOf("Мой VPS", "${vps.address}:52077"), listOf(profile.name, profile.endpointLabel))
        assertEquals(1, vps.peerNames().size)
    }

    @Test
    fun manageShowsStatusAndRevokeRemovesThePeerAndTheProfile() {
        val activity = open()
        // After setup, selectedId is the new own profile's id, which the revoke check below looks
        // for.
        val own = activity.setUpOwnServer().selectedId
        activity.handleAction(UiAction.Manage("root-secret".toCharArray()))
        // Without revoke, Manage only reports status.
        assertEquals("Сервер работает. Ключ устройства зарегистрирован.", activity.await { !it.busy && it.notice != null }.notice)
        activity.handleAction(UiAction.Manage("root-secret".toCharArray(), revoke = true))
        // The store is one per process, so profiles of earlier tests may stay listed.
        val revoked = activity.await { !it.busy && it.notice == "Доступ устройства отозван." && it.profiles.none { p -> p.id == own } }
        // No error with the revoke, and the VPS has no enrolled peers left.
        assertNull(revoked.error)
        assertTrue(vps.peerNames().isEmpty())
    }

    @Test
    fun pairAuthorizeEnrollsTheTvOnTheOwnServerBeforeTheTvSavesItsProfile() {
        val activity = open()
        activity.setUpOwnServer()
        // The TV: the app's own pairing server, as the TV's self-host face starts it; it accepts once its key is enrolled.
        val tv = LocalPairingServer(RuntimeEnvironment.getApplication())
        val results = LinkedBlockingQueue<PairingResult>()
        val enrolled = LinkedBlockingQueue<List<String>>()
        val invitation = runBlocking {
            // When the offer comes in, the callback records the VPS's peer names before it
            // confirms, so the test can show the TV was enrolled before its profile was saved.
            tv.start(PairingLan.availableAddresses().first(), "tv-living-room", { true }, { offer -> enrolled.put(vps.peerNames()); offer.confirm() }, results::put)
        }
        // The invitation goes in as the QR's JSON text, as if the phone had scanned it.
        activity.handleAction(UiAction.ScannedPairing(invitation.toQrJson()))
        assertEquals("tv-living-room", activity.await { it.pairingPhone != null }.pairingPhone!!.televisionName)
        activity.handleAction(UiAction.PairAuthorize("root-secret".toCharArray()))
        assertEquals("Профиль сохранён на TV.", activity.await { !it.busy && it.notice != null }.notice)
        // poll waits up to 10 seconds; a null from poll fails the test at !!.
        assertTrue("tv-living-room" in enrolled.poll(10, TimeUnit.SECONDS)!!)
        assertTrue(results.poll(10, TimeUnit.SECONDS) is PairingResult.Saved)
    }

    @Test
    fun refusesAnotherHostKeyAndAPackageThatIsNotTheManifests() {
        val shipped = AndroidProvisionPackage(RuntimeEnvironment.getApplication())
        // Delegates every member to the shipped package except archive, which appends 512 zero
        // bytes, so the contents no longer match what the manifest describes.
        val tampered = object : ProvisionPackageSource by shipped {
            override fun archive() = (shipped.archive().readBytes() + ByteArray(512)).inputStream()
        }
        fun setup(repository: SshProvisioningRepository, pin: String?) = runBlocking {
            // use closes the repository after each setup; the last argument is the host key
            // fingerprint the request expects, and null means none is given.
            repository.use { it.setup(SetupRequest(SshTarget(vps.address, vps.port), "root-secret".toCharArray(), "phone-a", "1f".repeat(32), pin)) }
        }
        // A fingerprint in the same SHA256: form that cannot equal the VPS's key, so the mismatch
        // gives HOST_KEY_CHANGED.
        val otherKey = "SHA256:" + "A".repeat(43)
        assertEquals(ProvisionError.HOST_KEY_CHANGED, (setup(SshProvisioningRepository(shipped), otherKey) as ProvisionResult.Failed).code)
        // The correct fingerprint passes the key check, so the failure here comes from the changed
        // archive.
        assertEquals(ProvisionError.PACKAGE_INVALID, (setup(SshProvisioningRepository(tampered), vps.fingerprint) as ProvisionResult.Failed).code)
        // Nothing was installed or enrolled, and the upload folder is gone.
        assertTrue(vps.peerNames().isEmpty() && File(vps.disk.toFile(), "run").list()!!.isEmpty() && !File(vps.disk.toFile(), "opt").exists())
    }
}
