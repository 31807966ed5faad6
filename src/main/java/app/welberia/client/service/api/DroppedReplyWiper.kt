/*
 * Zeroes the body bytes of a reply that a cancelled continuation dropped, so the response data
 * does not linger.
 */
package app.welberia.client.service.api

import kotlin.coroutines.CoroutineContext

/** Wipes the body of a reply that was dropped because the continuation was cancelled. */
internal object DroppedReplyWiper : (Throwable, HttpReply, CoroutineContext) -> Unit {
    override fun invoke(
        cause: Throwable,
        dropped: HttpReply,
        context: CoroutineContext,
    ) {
        dropped.body.fill(0)
    }
}
