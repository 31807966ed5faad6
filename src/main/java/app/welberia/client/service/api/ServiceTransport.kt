/*
 * Sends one request with optional bearer and body, returning an HttpReply.
 */
package app.welberia.client.service.api

fun interface ServiceTransport {
    suspend fun execute(
        method: String,
        path: String,
        bearer: String?,
        body: ByteArray?,
    ): HttpReply
}
