/*
 * Runs VpnController's tunnel under Robolectric and follows VpnRuntime's state through its phases:
 * connecting by a service grant or by a stored profile, stats while connected, disconnecting by a
 * call or by the notification's action, a lease's expiry and renewal, and the split-tunnel rules.
 * The key store, service host and resolver are installed before each test, and the controller is
 * built after them. Main-looper work only advances while await() idles the looper, so every wait
 * goes through await or awaitPhase. After each test, stop() waits until VpnRuntime.service is
 * null. ShadowNativeWelbeRia.engines shows whether an engine is still alive after a stop.
 */
package app.welberia.client.vpn

import android.app.Application
import android.content.pm.PackageInfo
import android.os.Looper
import app.welberia.client.model.WelbeRiaProfile
import app.welberia.client.service.api.ServiceException
import app.welberia.client.service.connection.ServiceReadyLease
import app.welberia.client.service.connection.ServiceVpnGrant
import app.welberia.client.storage.ProfileStore
import app.welberia.host.AndroidKeyStoreStandIn
import app.welberia.host.engine.ShadowNativeWelbeRia
import app.welberia.host.resolver.ResolverStandIn
import app.welberia.host.vpn.ServiceHost
import app.welberia.host.vpn.ShadowVpnServiceBuilder
import java.io.File
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class VpnTunnelTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * Built anew in start() for each test, after the environment is installed.
     */
    private lateinit var vpn: VpnController

    @Before
    fun start() {
        AndroidKeyStoreStandIn.install()
        ServiceHost.install()
        ResolverStandIn.start()
        // The user gave the app VPN consent earlier.
        ShadowVpnService.setPrepareResult(null)
        vpn = VpnController(app)
    }

    @After
    fun stop() {
        // Disconnects even if the test left the tunnel running, and waits until the service is
        // gone so the next test starts without one.
        vpn.disconnect()
        await { VpnRuntime.service == null }
    }

    /**
     * 32 random bytes encode to 44 Base64 characters, one of them a '=' pad.
     */
    private fun key() = Base64.getEncoder().encodeToString(ByteArray(32).also(SecureRandom()::nextBytes))

    private fun profile(id: String) = WelbeRiaProfile(
        id = id, name = "Profile $id", privateKey = key(), publicKey = key(), headerProtectionKey = key(),
        addresses = listOf("10.8.0.2/32"), endpointHost = "10.77.0.2", endpointPort = 51820, dns = listOf(ResolverStandIn.ADDRESS),
    )

    /**
     * The lease runs for 2 hours from now, which the expiry test relies on.
     */
    private fun grant(id: String) =
        ServiceVpnGrant(ServiceReadyLease("enrollment-$id", profile(id), Instant.now().plus(Duration.ofHours(2)))) { null }

    /** Runs the main looper (and so the services) until the condition holds. */
    private fun await(seconds: Long = 30, condition: () -> Boolean) {
        // The deadline is in real time. Each round advances the main looper by 16 ms of its clock
        // and also sleeps 16 ms, so that other threads make progress. On timeout, the message
        // includes the current state.
        val end = System.currentTimeMillis() + seconds * 1000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out; state ${VpnRuntime.state.value}" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            Thread.sleep(16)
        }
    }

    private fun awaitPhase(phase: VpnPhase, seconds: Long = 30): VpnState {
        // The returned state is read again after the condition held.
        await(seconds) { VpnRuntime.state.value.phase == phase }
        return VpnRuntime.state.value
    }

    @Test
    fun serviceGrantConnectsWithStatsAndDisconnectStopsIt() {
        val grant = grant("grant-1")
        vpn.connectService(grant)
        val connected = awaitPhase(VpnPhase.Connected)
        assertEquals("grant-1", connected.profileId)
        // Positive byte counts in both directions and a handshake time show that the tunnel
        // exchanged traffic.
        assertTrue(connected.rx > 0 && connected.tx > 0 && connected.handshake > 0)
        assertNotNull(connected.latency)
        assertEquals(1, ShadowNativeWelbeRia.engines.size)

        vpn.disconnect()
        await { VpnRuntime.service == null }
        // After the service is gone, the state equals a fresh default VpnState.
        assertEquals(VpnState(), VpnRuntime.state.value)
        assertTrue(ShadowNativeWelbeRia.engines.isEmpty())
        // Disconnecting leaves the grant invalid.
        assertFalse(grant.valid())
    }

    @Test
    fun storedProfileConnectsAndTheNotificationsDisconnectStopsIt() {
        val profile = profile("self-1")
        // connect() takes only the id, so the profile must be saved first.
        runBlocking { ProfileStore.get(app).saveProfile(profile) }
        vpn.connect(profile.id)
        assertEquals("Profile self-1", awaitPhase(VpnPhase.Connected).profileName)

        // The running service's foreground notification must carry exactly one action.
        val notification = shadowOf(VpnRuntime.service!!).lastForegroundNotification
        val action = notification.actions.single()
        assertEquals("Отключить", action.title)
        // Firing the action's PendingIntent must stop the service just as disconnect() does.
        action.actionIntent.send()
        await { VpnRuntime.service == null }
        assertEquals(VpnPhase.Disconnected, VpnRuntime.state.value.phase)
        assertTrue(ShadowNativeWelbeRia.engines.isEmpty())
    }

    @Test
    fun anExpiredLeaseEndsTheTunnelWithItsCode() {
        vpn.connectService(grant("grant-2"))
        awaitPhase(VpnPhase.Connected)
        // The lease ended 2 hours after it was made, so moving the clock by 2 hours puts the lease
        // at its end, and the tunnel must stop with lease_expired.
        ShadowSystemClock.advanceBy(Duration.ofHours(2))
        assertEquals("lease_expired", awaitPhase(VpnPhase.Error).code)
        await { VpnRuntime.service == null }
        assertTrue(ShadowNativeWelbeRia.engines.isEmpty())
    }

    @Test
    fun theLeaseIsRenewedWhileConnectedAndARevokedRenewalEndsIt() {
        // A 30-minute lease is due for renewal at once; the first refresh (after 30 s) extends it to 2 hours, the
        // next one finds the enrollment revoked.
        val refreshes = mutableListOf<Boolean>()
        // lateinit lets the refresher lambda return the renewed lease, which can only be built
        // after the grant exists because it takes grant.initial's profile.
        lateinit var renewed: ServiceReadyLease
        // Each call records its due flag. From the second call on, it throws access_revoked.
        val grant = ServiceVpnGrant(ServiceReadyLease("enrollment-3", profile("grant-3"), Instant.now().plus(Duration.ofMinutes(30)))) { due ->
            refreshes += due
            if (refreshes.size > 1) throw ServiceException("access_revoked")
            renewed
        }
        renewed = ServiceReadyLease("enrollment-3", grant.initial.profile, Instant.now().plus(Duration.ofHours(2)))
        vpn.connectService(grant)
        awaitPhase(VpnPhase.Connected)
        // Up to 40 s is allowed for the first refresh, which comes about 30 s in.
        await(40) { refreshes.isNotEmpty() }
        // Past the first lease's end the tunnel still runs (the watchdog looks every 250 ms).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(31))
        val end = System.currentTimeMillis() + 1_000
        await { System.currentTimeMillis() > end }
        assertEquals(VpnPhase.Connected, VpnRuntime.state.value.phase)

        assertEquals("access_revoked", awaitPhase(VpnPhase.Error, 40).code)
        // The first refresh was called with due = true and the second with false.
        assertEquals(listOf(true, false), refreshes)
        await { VpnRuntime.service == null }
    }

    @Test
    fun excludedAppsBypassTheTunnelAndARemovedOneEndsIt() {
        val browser = "org.example.browser"
        // The excluded app must be installed for the store to accept it.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = browser })
        val store = SplitTunnelStore(app)
        runBlocking { store.save(setOf(browser)) }
        val profile = profile("self-2")
        runBlocking { ProfileStore.get(app).saveProfile(profile) }

        vpn.connect(profile.id)
        awaitPhase(VpnPhase.Connected)
        // The tunnel's builder receives the excluded app as a disallowed application.
        assertEquals(listOf(browser), ShadowVpnServiceBuilder.lastConfig!!.disallowedApplications)
        // The list can't change under a running tunnel.
        val busy = runCatching { runBlocking { store.save(emptySet()) } }.exceptionOrNull()
        // Saving while the tunnel runs fails with split_busy.
        assertEquals("split_busy", (busy as SplitTunnelException).code)
        vpn.disconnect()
        await { VpnRuntime.service == null }

        // With the excluded app removed, the same profile must fail to connect with
        // split_app_unavailable.
        shadowOf(app.packageManager).removePackage(browser)
        vpn.connect(profile.id)
        assertEquals("split_app_unavailable", awaitPhase(VpnPhase.Error).code)
        await { VpnRuntime.service == null }
    }

    @Test
    fun splitTunnelSettingsSaveAndACorruptListResets() {
        val store = SplitTunnelStore(app)
        runBlocking { store.save(setOf("org.example.maps", "org.example.bank")) }
        assertEquals(setOf("org.example.maps", "org.example.bank"), runBlocking { store.load() })
        // A readable list is never reset.
        val refused = runCatching { runBlocking { store.resetCorrupt() } }.exceptionOrNull()
        // resetCorrupt refuses when the list still reads.
        assertEquals("split_reset_not_corrupt", (refused as SplitTunnelException).code)

        // This file is well-formed JSON that names package other.app, and load must reject it.
        File(app.noBackupFilesDir, "split-tunnel.json").writeText("{\"version\":1,\"package\":\"other.app\",\"excluded\":[]}")
        val corrupt = runCatching { runBlocking { store.load() } }.exceptionOrNull()
        assertEquals("split_invalid_policy", (corrupt as SplitTunnelException).code)
        // After the reset, the list reads as empty.
        runBlocking { store.resetCorrupt() }
        assertEquals(emptySet<String>(), runBlocking { store.load() })
    }
}
