/*
 * Worker thread task that skips the request if the coroutine has already left. Otherwise it runs
 * the blocking request with the registrar and the active check, then resumes the coroutine with
 * the reply or the exception.
 */
package app.welberia.client.service.api

import java.net.HttpURLConnection
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellableContinuation

/**
 * Runs the blocking request off the coroutine and resumes the continuation with its
 * outcome. The exclusively owned request body is wiped once the request is done.
 */
internal class HttpsWorker(
    private val continuation: CancellableContinuation<HttpReply>,
    private val api: HttpsServiceApi,
    private val method: String,
    private val path: String,
    private val bearer: String?,
    private val ownedBody: ByteArray?,
    private val active: AtomicReference<HttpURLConnection?>,
) : Runnable {
    override fun run() {
        try {
            // An already cancelled coroutine skips the request, but the finally block still wipes
            // the request body.
            if (!continuation.isActive) return
            /**
             * Register the live connection before status can return. A cancellation arriving while blocked
             * disconnects the socket, making the worker return promptly and letting the finally block wipe the
             * exclusively owned request body.
             */
            val reply = api.httpsRequestBlocking(
                method,
                path,
                bearer,
                ownedBody,
                ConnectionRegistrar(active, continuation),
                IsActiveCheck(continuation),
            )
            // A reply that finishes after cancellation is never delivered, so its body is wiped
            // here. A reply dropped after resume is wiped by DroppedReplyWiper.
            if (continuation.isActive) {
                continuation.resume(reply, DroppedReplyWiper)
            } else {
                reply.body.fill(0)
            }
        } catch (e: Exception) {
            // Failures after cancellation, such as those from a disconnected socket, are not
            // reported.
            if (continuation.isActive) continuation.resumeWithException(e)
        } finally {
            ownedBody?.fill(0)
        }
    }
}
