/*
 * Cancellation callback that takes the registered connection out of the shared slot and
 * disconnects it, then interrupts the worker so blocking I/O ends.
 */
package app.welberia.client.service.api

import java.net.HttpURLConnection
import java.util.concurrent.atomic.AtomicReference

/** On cancellation, disconnects the in-flight connection and interrupts the worker thread. */
internal class HttpsRequestCancelHandler(
    private val active: AtomicReference<HttpURLConnection?>,
    private val worker: Thread,
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        active.getAndSet(null)?.disconnect()
        worker.interrupt()
    }
}
