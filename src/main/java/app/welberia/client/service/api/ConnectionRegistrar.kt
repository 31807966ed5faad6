/*
 * Puts each new connection into the shared slot that the cancel handler empties, then checks
 * whether the coroutine is still waiting.
 */
package app.welberia.client.service.api

import java.net.HttpURLConnection
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CancellableContinuation

/**
 * Registers an in-flight HttpURLConnection for cancellation and, if the coroutine has
 * already cancelled by the time this runs — e.g. cancellation won the race against
 * connection start — disconnects immediately rather than wasting a round trip.
 */
internal class ConnectionRegistrar(
    private val active: AtomicReference<HttpURLConnection?>,
    private val continuation: CancellableContinuation<HttpReply>,
) : (HttpURLConnection) -> Unit {
    override fun invoke(connection: HttpURLConnection) {
        active.set(connection)
        // The slot is set before this check, so a cancellation either finds the connection in the
        // slot or is seen here.
        if (!continuation.isActive) connection.disconnect()
    }
}
