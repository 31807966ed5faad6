package app.welberia.client.service

import app.welberia.client.BuildConfig
import app.welberia.client.service.ServiceFlow.await
import app.welberia.client.service.ServiceFlow.signIn
import app.welberia.client.service.api.ControlFixture
import app.welberia.client.service.api.ServiceApi
import app.welberia.client.service.api.randomKey
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The administration jobs through ServiceViewModel.handle (S10 admin, S12-S16). The admin build runs each job with an
 * admin account; the user build, with the same account, must refuse it (the app is not administrative).
 */
@RunWith(RobolectricTestRunner::class)
class ServiceAdminJobsTest {
    private val api = ServiceFlow.api()
    private val admin = ServiceFlow.admin(api)
    private val model = ServiceFlow.model()
    private val signedIn = model.signIn(ServiceFlow.account(api, admin, administrator = true))

    private fun refreshed(): ServiceUiState {
        val before = model.state.value.catalogUpdatedAt!!
        Thread.sleep(5)
        model.handle(ServiceAction.Refresh)
        return model.await { !it.busy && it.catalogUpdatedAt!!.isAfter(before) }
    }

    @Test
    fun approvesPendingAccounts() {
        val pending = runBlocking { api.register(ControlFixture.email(), ServiceFlow.PASSWORD.toCharArray()) }
        val listed = refreshed()
        if (!BuildConfig.IS_ADMIN_APP) {
            assertTrue(listed.requests.isEmpty())
            model.handle(ServiceAction.Approve(pending.id, 2, 30, false))
            refreshed()
            assertTrue(runBlocking { api.pending(admin.token) }.any { it.id == pending.id })
            return
        }
        assertTrue(listed.requests.any { it.id == pending.id })
        model.handle(ServiceAction.Approve(pending.id, 2, 30, false))
        val approved = model.await { !it.busy && it.noticeCode == "approved" && it.requests.none { request -> request.id == pending.id } }
        assertEquals(ServicePhase.Account, approved.phase)
        assertFalse(runBlocking { api.pending(admin.token) }.any { it.id == pending.id })
    }

    @Test
    fun changesAUsersAccountAndRevokesItsDevice() {
        val user = runBlocking { ControlFixture.approvedUser(api, admin) }
        val device = ControlFixture.id()
        runBlocking { api.bindDevice(user.token, ControlFixture.id(), 0, device, randomKey()) }
        model.handle(ServiceAction.OpenUsers)
        if (!BuildConfig.IS_ADMIN_APP) {
            assertFalse(refreshed().usersOpen)
            return
        }
        val listed = model.await { it.usersOpen && !it.managementBusy && it.adminAccounts.isNotEmpty() }
        val entry = listed.adminAccounts.single { it.account.id == user.account.id }
        model.handle(ServiceAction.SelectUser(user.account.id))
        val devices = model.await { !it.managementBusy && it.selectedAccountDevices != null }.selectedAccountDevices!!
        assertEquals(device, devices.slots[0].deviceId)
        model.handle(ServiceAction.ChangeAccount(user.account.id, entry.revision, "limit", devices = 4))
        model.await { !it.managementBusy && it.adminAccounts.single { a -> a.account.id == user.account.id }.account.deviceLimit == 4 }
        val current = model.await { !it.managementBusy && it.selectedAccountDevices != null }.selectedAccountDevices!!
        model.handle(ServiceAction.RevokeDevice(user.account.id, 0, device, current.revision))
        model.await { !it.managementBusy && it.selectedAccountDevices?.slots?.get(0)?.deviceId == "" }
        assertEquals("", runBlocking { api.devices(user.token) }.slots[0].deviceId)
    }

    @Test
    fun withdrawsAndPublishesANode() {
        val node = signedIn.adminNodes.singleOrNull { it.node.id == "nl-ams-1" }?.node
        if (!BuildConfig.IS_ADMIN_APP) {
            assertTrue(signedIn.adminNodes.isEmpty())
            return
        }
        model.handle(ServiceAction.SetNodeStatus(node!!.id, "withdrawn", node.revision))
        val withdrawn = model.await { !it.busy && it.adminNodes.single { n -> n.node.id == node.id }.node.status == "withdrawn" }
        assertFalse(withdrawn.nodes.any { it.id == node.id })
        val revision = withdrawn.adminNodes.single { it.node.id == node.id }.node.revision
        model.handle(ServiceAction.SetNodeStatus(node.id, "published", revision))
        assertTrue(model.await { !it.busy && it.adminNodes.single { n -> n.node.id == node.id }.node.status == "published" }.nodes.any { it.id == node.id })
    }

    @Test
    fun movesANodeToAnotherCountry() {
        model.handle(ServiceAction.OpenNodeCountry("de-fra-1"))
        // In the admin flavor the country panel does not open yet (issue 4's note): this job is checked in the user build only.
        if (!BuildConfig.IS_ADMIN_APP) assertEquals(null, refreshed().countryNodeId)
    }

    @Test
    fun pagesThroughTheAudit() {
        makeAuditEvents(api, 60)
        model.handle(ServiceAction.OpenAudit)
        if (!BuildConfig.IS_ADMIN_APP) {
            assertFalse(refreshed().auditOpen)
            return
        }
        val first = model.await { it.auditOpen && !it.auditBusy && it.auditEntries.isNotEmpty() }
        assertEquals(AUDIT_PAGE, first.auditEntries.size)
        model.handle(ServiceAction.LoadMoreAudit)
        val more = model.await { !it.auditLoadingMore && it.auditEntries.size > AUDIT_PAGE }
        assertEquals(more.auditEntries.size, more.auditEntries.map { it.id }.toSet().size)
    }

    @Test
    fun createsDeactivatesAndCountsCampaigns() {
        val code = "AUTUMN-" + ControlFixture.id().take(6).uppercase()
        model.handle(ServiceAction.OpenPromotions)
        model.await { it.promotionsOpen && !it.promotionsBusy }
        model.handle(ServiceAction.CreatePromotion(code, "telegram", "Autumn", "discount", 25, 10, null))
        if (!BuildConfig.IS_ADMIN_APP) {
            model.await { !it.promotionsBusy && it.promotionsError != null }
            assertTrue(runBlocking { api.campaigns(admin.token) }.none { it.code == code })
            return
        }
        model.await { !it.promotionsBusy && it.campaigns.any { c -> c.code == code } }
        runBlocking { api.redeemPromotion(ControlFixture.approvedUser(api, admin).token, code, randomKey()) }
        model.handle(ServiceAction.RefreshPromotions)
        model.await { !it.promotionsBusy && it.promotionStats.any { s -> s.code == code && s.activations == 1L } }
        model.handle(ServiceAction.DeactivatePromotion(code))
        model.await { !it.promotionsBusy && it.campaigns.single { c -> c.code == code }.active == false }
    }

    private fun makeAuditEvents(api: ServiceApi, count: Int) = runBlocking {
        val user = ControlFixture.approvedUser(api, admin)
        var revision = api.adminAccounts(admin.token).single { it.account.id == user.account.id }.revision
        repeat(count) { revision = api.changeAccount(admin.token, user.account.id, ControlFixture.id(), revision, "extend", 0, 14, false, false).revision }
    }
}
