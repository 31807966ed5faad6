/*
 * Tests promotion campaigns and VLook linking through ServiceApi against the control server. The
 * admin creates a campaign, a non-admin is refused the campaign list, and a user redeems the code
 * once, after which both uses and activations count 1. After deactivation the code is refused. The
 * VLook link begins, is confirmed by posting the code through ControlFixture.standIn as the bot
 * would, and is then polled and checked. Unlinking needs the link's current generation.
 */
package app.welberia.client.service.api

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Promotions (admin campaigns, a user's redeem) and VLook linking. */
@RunWith(RobolectricTestRunner::class)
class ControlPromotionsTest {
    private val api = ControlFixture.api()
    private val admin = runBlocking { api.login(ControlFixture.ADMIN, ControlFixture.ADMIN_PASSWORD) }

    @Test
    fun campaignsAreCreatedRedeemedCountedAndDeactivated() = runBlocking {
        val code = "SPRING-" + ControlFixture.id().take(6).uppercase()
        api.createCampaign(admin.token, code, "youtube", "Spring", "discount", 20, 2, null)
        // A non-admin token may not list campaigns.
        failsWith("forbidden") { api.campaigns(ControlFixture.approvedUser(api, admin).token) }
        val user = ControlFixture.approvedUser(api, admin)
        // Before any redeem, the user has no promotion.
        assertNull(api.myPromotion(user.token))
        val claim = randomKey()
        // The lowercase code still redeems, so codes match regardless of case.
        val promotion = api.redeemPromotion(user.token, code.lowercase(), claim)
        // The result carries the campaign's kind, its code as created, its source and the value
        // 20.
        assertEquals(ServicePromotion("discount", code, "youtube", 20, 0, null), promotion)
        assertEquals(promotion, api.myPromotion(user.token))
        assertEquals(1L, api.campaigns(admin.token).single { it.code == code }.uses)
        assertEquals(1L, api.promotionStats(admin.token).single { it.code == code }.activations)
        api.deactivateCampaign(admin.token, code)
        failsWith("promotion_invalid") { api.redeemPromotion(ControlFixture.approvedUser(api, admin).token, code, randomKey()) }
    }

    @Test
    fun vlookLinksWithTheBotsCodeAndUnlinks() = runBlocking {
        val user = ControlFixture.approvedUser(api, admin)
        assertEquals("unlinked", api.vlook(user.token).state)
        val begun = api.vlook(user.token, "begin")
        assertEquals("pending", begun.state)
        // The bot's confirmation of the pending code is accepted with 204.
        assertEquals(204, ControlFixture.standIn("/stand-in/vlook/confirm", """{"code":"${begun.code}","username":"viewer42"}"""))
        val linked = api.vlook(user.token, "poll")
        assertEquals("linked" to "viewer42", linked.state to linked.username)
        assertEquals(true, api.vlook(user.token, "check").eligible)
        // An unlink with a generation other than the link's is a conflict.
        failsWith("conflict") { api.vlook(user.token, "unlink", "other-generation") }
        assertEquals("unlinked", api.vlook(user.token, "unlink", linked.generation).state)
        // After unlinking, a check is refused with vlook_not_linked.
        failsWith("vlook_not_linked") { api.vlook(user.token, "check") }
    }
}
