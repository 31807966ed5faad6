/*
 * Checks the user-facing catalog, device-slot and enrollment calls of ServiceApi against the
 * control server. Each test takes a freshly approved user; the admin session serves only to
 * approve users. Device calls enforce the slot limit and the list's revision. An enrollment is
 * polled until it leaves pending, and its profile pairs the device's key with the node's server
 * key and endpoint.
 */
package app.welberia.client.service.api

import app.welberia.client.service.api.ControlFixture.id
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The node catalog, the own device slots and an enrollment's profile. */
@RunWith(RobolectricTestRunner::class)
class ControlCatalogTest {
    private val api = ControlFixture.api()
    private val admin = runBlocking { api.login(ControlFixture.ADMIN, ControlFixture.ADMIN_PASSWORD) }

    @Test
    fun catalogListsThePublishedNodes() = runBlocking {
        val user = ControlFixture.approvedUser(api, admin)
        val nodes = api.nodes(user.token)
        // Both seeded node ids must appear among the published nodes.
        assertTrue(nodes.map { it.id }.containsAll(listOf("de-fra-1", "nl-ams-1")))
        assertTrue(nodes.all { it.status == "published" && it.available })
    }

    @Test
    fun devicesBindAndRevokeWithinTheLimit() = runBlocking {
        // devices = 1 gives the account a single slot, slot 0.
        val user = ControlFixture.approvedUser(api, admin, devices = 1)
        val before = api.devices(user.token)
        assertEquals(1, before.status)
        val device = id()
        val receipt = api.bindDevice(user.token, id(), 0, device, randomKey())
        assertEquals(device, receipt.deviceId)
        // Binding raises the device list's revision above the one read before.
        assertTrue(receipt.revision > before.revision)
        assertEquals(device, api.devices(user.token).slots[0].deviceId)
        // Slot 1 lies beyond the limit of one device.
        failsWith("device_limit_reached") { api.bindDevice(user.token, id(), 1, id(), randomKey()) }
        // before.revision predates the bind, so a revoke carrying it is a conflict; the receipt's
        // revision succeeds.
        failsWith("conflict") { api.revokeOwnDevice(user.token, id(), before.revision, 0, device) }
        api.revokeOwnDevice(user.token, id(), receipt.revision, 0, device)
        // An empty deviceId marks the slot as free again.
        assertEquals("", api.devices(user.token).slots[0].deviceId)
    }

    @Test
    fun enrollmentTurnsReadyWithAProfileForTheDevice() = runBlocking {
        val user = ControlFixture.approvedUser(api, admin)
        val device = id()
        val key = randomKey()
        api.bindDevice(user.token, id(), 0, device, key)
        val node = api.nodes(user.token).first()
        var enrollment = api.requestEnrollment(user.token, id(), node.id, device)
        assertEquals("pending", enrollment.status)
        // The enrollment is read again every 100 ms until its status leaves pending.
        while (enrollment.status == "pending") {
            delay(100)
            enrollment = api.enrollment(user.token, enrollment.id)
        }
        val profile = enrollment.profile!!
        // The profile carries the public key bound with the device.
        assertEquals(key, profile.devicePublicKey)
        assertEquals(node.serverPublicKey, profile.serverPublicKey)
        assertEquals(node.endpoint, profile.endpoint)
        // A device id that was never bound is not_found.
        failsWith("not_found") { api.requestEnrollment(user.token, id(), node.id, id()) }
    }
}
