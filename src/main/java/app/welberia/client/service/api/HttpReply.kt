package app.welberia.client.service.api

/** Raw HTTP status and body delivered by the production transport. */
data class HttpReply(val status: Int, val body: ByteArray)
