/*
 * Runs the TV pairing protocol through ServiceApi. The TV side is identified only by its random
 * secret and the request id, and the phone side by its session token. Pairing moves from create to
 * lookup, approval into a slot, poll and acknowledgement. A wrong secret, a stale revision, an
 * acknowledged request and a cancelled request are each refused with their own code.
 */
package app.welberia.client.service.api

import app.welberia.client.service.api.ControlFixture.id
import java.security.SecureRandom
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A TV asks to be paired, the phone looks it up and approves a slot, the TV polls its session. */
@RunWith(RobolectricTestRunner::class)
class ControlTvPairingTest {
    private val api = ControlFixture.api()
    private val admin = runBlocking { api.login(ControlFixture.ADMIN, ControlFixture.ADMIN_PASSWORD) }

    /**
     * Encodes 32 random bytes as URL-safe Base64 without padding: 32 bytes make 256 bits, which
     * take 43 characters of 6 bits.
     */
    private fun secret() = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(SecureRandom()::nextBytes))

    @Test
    fun createLookupApprovePollAndAck() = runBlocking {
        val phone = ControlFixture.approvedUser(api, admin)
        val secret = secret()
        val tv = id()
        // The TV creates the request without a session, giving its secret, its device id and key,
        // and a display name.
        val invitation = api.createTvPairing(id(), secret, tv, randomKey(), "Living room TV", "")
        val lookup = api.lookupTvPairing(phone.token, invitation.requestId)
        assertEquals("pending" to "Living room TV", lookup.status to lookup.deviceName)
        // Before approval, polling returns null rather than a session.
        assertNull(api.pollTvPairing(secret, invitation.requestId))
        // A secret other than the one given at creation is unauthorized.
        failsWith("unauthorized") { api.pollTvPairing(secret(), invitation.requestId) }
        // A device revision one above the current one is a conflict.
        failsWith("conflict") { api.approveTvPairing(phone.token, invitation.requestId, lookup.devices.revision + 1, 1) }
        api.approveTvPairing(phone.token, invitation.requestId, lookup.devices.revision, 1)
        val session = api.pollTvPairing(secret, invitation.requestId)!!
        assertEquals(phone.account.id, session.account.id)
        // The session belongs to the phone's account, with the TV's device in the approved slot 1.
        assertEquals(tv, api.devices(session.token).slots[1].deviceId)
        api.ackTvPairing(secret, invitation.requestId)
        // After the acknowledgement, further polls are refused.
        failsWith("pairing_acknowledged") { api.pollTvPairing(secret, invitation.requestId) }
    }

    @Test
    fun cancelledPairingIsRefused() = runBlocking {
        val secret = secret()
        val invitation = api.createTvPairing(id(), secret, id(), randomKey(), "Bedroom TV", "")
        // The TV cancels with its secret, after which polls report pairing_cancelled.
        api.cancelTvPairing(secret, invitation.requestId)
        failsWith("pairing_cancelled") { api.pollTvPairing(secret, invitation.requestId) }
    }
}
