/*
 * Accepts one matching invitation token before a deadline, then refuses every later claim.
 */
package app.welberia.client.pairing

import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean

/** Single-use, time-limited invitation check using constant-time comparison. */
class InvitationGate(
    token: String,
    private val deadlineMillis: Long,
) {
    private val secret = token.toByteArray(Charsets.US_ASCII)
    private val used = AtomicBoolean(false)

    @Synchronized
    fun claim(candidate: String, nowMillis: Long): Boolean {
        // A claim at or after deadlineMillis fails, as does one after a success or cancel(); both
        // wipe the secret.
        if (candidate.length != 43 || used.get() || nowMillis >= deadlineMillis) return false
        val other = candidate.toByteArray(Charsets.US_ASCII)
        val matches = MessageDigest.isEqual(secret, other)
        other.fill(0)
        // compareAndSet under the lock lets only the first matching claim return true.
        if (!matches || !used.compareAndSet(false, true)) return false
        secret.fill(0)
        return true
    }

    @Synchronized
    fun cancel() {
        used.set(true)
        secret.fill(0)
    }
}
