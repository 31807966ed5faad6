package app.welberia.client

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import app.welberia.client.provision.SshTarget
import app.welberia.client.service.ServiceAction
import app.welberia.client.service.ServicePhase
import app.welberia.client.service.ServiceUiState
import app.welberia.client.service.ServiceViewModel
import app.welberia.client.service.api.ControlFixture
import app.welberia.client.service.provision.ManagedNodePhase
import app.welberia.client.service.provision.ManagedNodeStep
import app.welberia.host.AndroidKeyStoreStandIn
import app.welberia.host.ScreenDriver
import app.welberia.vps.StandInVps
import java.io.File
import java.nio.file.Files
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The admin's managed node setup (S17) through ServiceViewModel as MainActivity calls it, against the control and
 * VPS stand-ins. The admin flavor's build runs the setup; the user flavor's build has none, and refuses it.
 */
@RunWith(RobolectricTestRunner::class)
class ManagedNodeTest {
    private val vps = StandInVps(System.getenv("WELBERIA_VPS_ADDRESS") ?: error("run inside stubs/netns"), 0, "root-secret").start()

    @After
    fun stop() = vps.close()

    @Test
    fun adminSetsUpANodeOnTheVps() {
        ControlFixture.api()
        AndroidKeyStoreStandIn.install()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val service = ViewModelProvider(activity)[ServiceViewModel::class.java]
        fun await(condition: (ServiceUiState) -> Boolean): ServiceUiState {
            val end = System.currentTimeMillis() + 60_000
            while (!condition(service.state.value)) {
                check(System.currentTimeMillis() < end) { "state never came: ${service.state.value}" }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
                Thread.sleep(16)
            }
            return service.state.value
        }
        val target = SshTarget(vps.address, vps.port)
        service.handle(ServiceAction.Authenticate(ControlFixture.ADMIN, ControlFixture.ADMIN_PASSWORD, register = false))
        await { it.phase == ServicePhase.Account && !it.busy }
        service.handle(ServiceAction.OpenManagedNode)
        if (!BuildConfig.IS_ADMIN_APP) {
            // The user flavor has no wizard: opening is refused, and so is a setup sent anyway.
            service.handle(ServiceAction.ProvisionManagedNodeAutomatically(target, "root-secret".toCharArray(), vps.fingerprint))
            val refused = await { !it.busy }
            assertEquals(false to null, refused.managedOpen to refused.managedStep)
            assertNull(vps.activeNodeId())
            return
        }
        // The address alone probes the host key, which the admin then trusts with the root password.
        service.handle(ServiceAction.ProvisionManagedNodeAutomatically(target, CharArray(0), null))
        val trust = await { !it.busy && it.managedAutomaticTrust != null }.managedAutomaticTrust!!
        assertEquals(vps.fingerprint, trust.fingerprint)
        service.handle(ServiceAction.ProvisionManagedNodeAutomatically(target, "wrong".toCharArray(), trust.fingerprint))
        assertEquals("authentication_failed", await { !it.busy && it.errorCode != null }.errorCode)
        ScreenDriver(activity).waitFor("The server did not accept the password. Check the SSH details.")
        assertNull(vps.activeNodeId())
        // The disk refuses the store's first write (its new file can't be made): the setup stops with that error, and once
        // the disk is back the same setup goes on.
        val refused = File(activity.noBackupFilesDir, "managed-node-store.bin.new").toPath()
        Files.createSymbolicLink(refused, refused.resolveSibling("missing/store"))
        service.handle(ServiceAction.ProvisionManagedNodeAutomatically(target, "root-secret".toCharArray(), trust.fingerprint))
        await { !it.busy && it.errorCode == "storage_write_failed" }
        Files.delete(refused)
        // Each step the wizard shows, as the state changes.
        val steps = mutableListOf<ManagedNodeStep>()
        val recorder = CoroutineScope(Dispatchers.Unconfined).launch {
            service.state.collect { state -> state.managedStep?.takeIf { it != steps.lastOrNull() }?.let(steps::add) }
        }
        service.handle(ServiceAction.ProvisionManagedNodeAutomatically(target, "root-secret".toCharArray(), trust.fingerprint))
        val done = await { !it.busy && it.managedStep == ManagedNodeStep.Complete }
        recorder.cancel()
        val shown = listOf(ManagedNodeStep.Preparing, ManagedNodeStep.Registering, ManagedNodeStep.Activating)
        assertEquals(shown, steps.filter { it in shown })
        val node = done.managedPending!!
        assertEquals(ManagedNodePhase.Activated to "${vps.address}:51820", node.phase to node.draft.endpoint)
        assertEquals(node.nodeId, vps.activeNodeId())
        service.handle(ServiceAction.FinishManagedNode)
        val finished = await { !it.busy && !it.managedOpen }
        assertNull(finished.managedPending)
        val listed = finished.adminNodes.single { it.node.id == node.nodeId }.node
        assertEquals(listOf("draft", node.draft.name, node.draft.endpoint), listOf(listed.status, listed.name, listed.endpoint))
        assertFalse(listed.available)
        // Its agent (the VPS) acknowledges each revision: the node publishes, and the catalog lists it once the agent has
        // acknowledged that too (the list refreshed as the user does).
        fun refreshedUntil(condition: (ServiceUiState) -> Boolean) = await { state ->
            val idle = !state.busy && !state.catalogRefreshing
            (idle && condition(state)).also { if (!it && idle) service.handle(ServiceAction.Refresh) }
        }
        val draft = refreshedUntil { it.adminNodes.single { n -> n.node.id == node.nodeId }.canPublish }.adminNodes.single { it.node.id == node.nodeId }
        service.handle(ServiceAction.SetNodeStatus(node.nodeId, "published", draft.node.revision))
        val published = refreshedUntil { it.nodes.any { n -> n.id == node.nodeId } }
        assertEquals("published", published.adminNodes.single { it.node.id == node.nodeId }.node.status)
    }
}
