/*
 * Carries a peer's offer details and lets the user accept or reject it once, while a background
 * waiter blocks on the latch until a choice is made or the time runs out.
 */
package app.welberia.client.pairing

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * User decision on a pairing offer. Call [confirm] only from an explicit user action.
 */
class PairingOffer internal constructor(
    val deviceName: String,
    val serverEndpoint: String,
    val serverPublicKeyHex: String,
    private val allowed: () -> Boolean,
) {
    /**
     * 0 means undecided, 1 accepted and 2 rejected; the first compareAndSet wins, so later calls
     * change nothing.
     */
    private val choice = AtomicInteger(0)
    private val signal = CountDownLatch(1)

    fun confirm(): Boolean {
        val accepted = allowed() && choice.compareAndSet(0, 1)
        if (accepted) signal.countDown()
        return accepted
    }

    fun reject() {
        if (choice.compareAndSet(0, 2)) signal.countDown()
    }

    /**
     * This is true only if time remains, a decision arrives in time, that decision was to accept,
     * and allowed still holds.
     */
    internal fun accepted(remaining: Long): Boolean =
        remaining > 0 && signal.await(remaining, TimeUnit.MILLISECONDS) && choice.get() == 1 && allowed()

    override fun toString(): String = "PairingOffer(secrets=redacted)"
}
