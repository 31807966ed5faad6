package app.welberia.client.service.api

import app.welberia.client.service.api.ControlFixture.email
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Register, login, me and logout against the control stand-in, and the failures the client reports. */
@RunWith(RobolectricTestRunner::class)
class ControlAccountsTest {
    private val api = ControlFixture.api()

    @Test
    fun registerLoginMeAndLogout() = runBlocking {
        val email = email()
        val account = api.register(email, "password-1".toCharArray())
        assertEquals("pending", account.status)
        val session = api.login(email, "password-1".toCharArray())
        assertEquals(account, session.account)
        assertEquals(account, api.me(session.token))
        api.logout(session.token)
        failsWith("unauthorized") { api.me(session.token) }
    }

    @Test
    fun wrongPasswordExpiredTokenAndMalformedRequestsFail() = runBlocking {
        val email = email()
        api.register(email, "password-1".toCharArray())
        failsWith("unauthorized") { api.login(email, "password-2".toCharArray()) }
        failsWith("conflict") { api.register(email, "password-1".toCharArray()) }
        // The service refuses what the client lets through unchecked: an address that is no e-mail address.
        failsWith("invalid_request") { api.register("not-an-address", "password-1".toCharArray()) }
        val session = api.login(email, "password-1".toCharArray())
        // Sessions last 30 days: 31 days later the token is refused.
        assertEquals(204, ControlFixture.standIn("/stand-in/clock", """{"seconds":${31 * 86_400}}"""))
        failsWith("unauthorized") { api.me(session.token) }
        // A token the service never issued is refused by the client before anything is sent.
        failsWith("unauthorized") { api.me("not-a-token") }
    }
}
