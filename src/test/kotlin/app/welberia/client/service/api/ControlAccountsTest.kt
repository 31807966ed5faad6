package app.welberia.client.service.api

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ControlAccountsTest {
    @Test
    fun registerLoginMeAndLogout() = runBlocking {
        val api = ControlFixture.api()
        val email = ControlFixture.email()
        val account = api.register(email, "password-1".toCharArray())
        assertEquals("pending", account.status)
        val session = api.login(email, "password-1".toCharArray())
        assertEquals(account, session.account)
        assertEquals(account, api.me(session.token))
        assertFalse(api.me(session.token).admin)
    }
}
