/*
 * Exercises the admin endpoints of ServiceApi directly against the control server, using an admin
 * session logged in per test instance. Each test checks a success and then its refusals. A second
 * approval gives conflict, a non-admin token gives forbidden, and a stale revision gives conflict.
 * Revisions thread through the calls, so each command carries the revision returned by the last
 * read or write of the same record.
 */
package app.welberia.client.service.api

import app.welberia.client.service.api.ControlFixture.email
import app.welberia.client.service.api.ControlFixture.id
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Administration: pending requests, accounts and their commands, node status and country, the audit trail. */
@RunWith(RobolectricTestRunner::class)
class ControlAdminTest {
    private val api = ControlFixture.api()
    private val admin = runBlocking { api.login(ControlFixture.ADMIN, ControlFixture.ADMIN_PASSWORD) }

    @Test
    fun pendingRequestsAreApproved() = runBlocking {
        val account = api.register(email(), "password-1".toCharArray())
        assertTrue(api.pending(admin.token).any { it.id == account.id })
        // With these arguments the account comes back approved with a device limit of 3 and no
        // expiresAt.
        val approved = api.approve(admin.token, account.id, id(), 3, 0, true)
        assertEquals("approved" to 3, approved.status to approved.deviceLimit)
        assertNull(approved.expiresAt)
        assertFalse(api.pending(admin.token).any { it.id == account.id })
        // The account is no longer pending, so approving it again is a conflict.
        failsWith("conflict") { api.approve(admin.token, account.id, id(), 3, 30, false) }
        // An approved user without the admin role is refused the pending list.
        failsWith("forbidden") { api.pending(ControlFixture.approvedUser(api, admin).token) }
    }

    @Test
    fun accountCommandsAndDeviceRevocation() = runBlocking {
        val user = ControlFixture.approvedUser(api, admin)
        // The device is bound to slot 1, so the revocation below can target that slot.
        api.bindDevice(user.token, id(), 1, id(), randomKey())
        val listed = api.adminAccounts(admin.token).single { it.account.id == user.account.id }
        val limited = api.changeAccount(admin.token, user.account.id, id(), listed.revision, "limit", 3, 0, false, false)
        assertEquals(3, limited.account.deviceLimit)
        // listed.revision was superseded by the limit change, so a command carrying it is a
        // conflict.
        failsWith("conflict") { api.changeAccount(admin.token, user.account.id, id(), listed.revision, "block", 0, 0, false, false) }
        val devices = api.adminAccountDevices(admin.token, user.account.id)
        val slot = devices.slots[1]
        val revoked = api.revokeAccountDevice(admin.token, user.account.id, id(), devices.revision, 1, slot.deviceId)
        // Revoking raises the device list's revision and empties the slot.
        assertTrue(revoked.revision > devices.revision)
        assertEquals("", api.adminAccountDevices(admin.token, user.account.id).slots[1].deviceId)
        api.changeAccount(admin.token, user.account.id, id(), revoked.revision, "block", 0, 0, false, false)
        // Once blocked, the user's existing session is refused.
        failsWith("unauthorized") { api.me(user.token) }
    }

    @Test
    fun nodeStatusAndCountry() = runBlocking {
        val node = api.adminNodes(admin.token).single { it.node.id == "fi-hel-1" }.node
        val withdrawn = api.setNodeStatus(admin.token, node.id, id(), "withdrawn", node.revision)
        // Withdrawing raises the node's revision by exactly one.
        assertEquals("withdrawn" to node.revision + 1, withdrawn.status to withdrawn.revision)
        assertFalse(api.nodes(admin.token).any { it.id == node.id })
        // A withdrawn node reports canPublish in the admin list.
        assertTrue(api.adminNodes(admin.token).single { it.node.id == node.id }.canPublish)
        api.setNodeStatus(admin.token, node.id, id(), "published", withdrawn.revision)
        val country = api.nodeCountry(admin.token, node.id)
        // A country change carries two revisions, the node's and the country record's.
        val moved = api.setNodeCountry(admin.token, node.id, id(), country.nodeRevision, country.revision, "SE")
        assertEquals("SE", moved.country)
        assertEquals("SE", api.nodes(admin.token).single { it.id == node.id }.country)
        // Reusing the same revisions after the move is a conflict.
        failsWith("conflict") { api.setNodeCountry(admin.token, node.id, id(), country.nodeRevision, country.revision, "NO") }
    }

    @Test
    fun auditPagesThroughTheAdminActions() = runBlocking {
        // Each of the three approvals adds an audit event by the admin.
        repeat(3) { api.register(email(), "password-1".toCharArray()).also { api.approve(admin.token, it.id, id(), 1, 14, false) } }
        // An empty cursor asks for the first page, here limited to 2 events.
        val first = api.adminAudit(admin.token, "", 2)
        assertEquals(2, first.events.size)
        assertTrue(first.events.all { it.actorId == admin.account.id && it.action == "approve" })
        // The first page's nextCursor fetches the following page, which shares no event with it.
        val second = api.adminAudit(admin.token, first.nextCursor!!, 2)
        assertTrue(second.events.none { it.id in first.events.map(ServiceAuditEvent::id) })
    }
}
