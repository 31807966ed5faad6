/*
 * Lets the blocking request poll whether the waiting coroutine still wants a reply.
 */
package app.welberia.client.service.api

import kotlinx.coroutines.CancellableContinuation

/** Reports whether the waiting coroutine is still active. */
internal class IsActiveCheck(
    private val continuation: CancellableContinuation<HttpReply>,
) : () -> Boolean {
    override fun invoke(): Boolean = continuation.isActive
}
