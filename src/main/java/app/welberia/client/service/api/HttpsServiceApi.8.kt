/*
 * Implements ServiceApi over a ServiceTransport. requestTvPairing builds a JSON body, tvPost
 * encodes it and caps its size, and call sends it through the transport, turns unexpected statuses
 * into service error codes and parses the JSON reply. httpsRequest and httpsRequestBlocking carry
 * out one HTTPS exchange on a daemon thread, limited to the configured origin, with redirects off
 * and the response capped by bounded. Request and reply byte arrays are zeroed after use on every
 * path, including failures.
 */
package app.welberia.client.service.api

import com.google.gson.JsonObject
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.HttpsURLConnection
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

class HttpsServiceApi private constructor(
    private val origin: String,
    private val wire: ServiceTransport,
    private val connectionOpener: (URL) -> HttpURLConnection = { url ->
        url.openConnection().apply {
            check(this is HttpsURLConnection)
            useCaches = false
            connectTimeout = 10_000
            readTimeout = 15_000
        } as HttpURLConnection
    },
) : ServiceApi {
    override suspend fun requestTvPairing(
        clientRequestId: String,
        pairingNonce: String,
        expiresAt: String,
        ciphertextCommitment: String,
        protectorBinding: String,
    ): BackendPairingRequest {
        // An empty suffix posts to /v1/tv-pairings itself with no bearer token, and both 201 and
        // 200 count as success.
        val body = tvPost(
            "",
            null,
            JsonObject().apply {
                addProperty("clientRequestId", clientRequestId)
                addProperty("pairingNonce", pairingNonce)
                addProperty("expiresAt", expiresAt)
                addProperty("ciphertextCommitment", ciphertextCommitment)
                addProperty("protectorBinding", protectorBinding)
            },
            setOf(201, 200),
        )
        val created = body.exact(
            "tvPairingToken",
            "pairRequestId",
            "pairingCode",
            "expiresAt",
        )
        // tvPairingToken must be exactly 43 characters that pass isCanonicalToken, pairingCode
        // exactly 4 that pass isNumericCode, and expiresAt 20 to 24 characters that pass
        // isCanonicalIso before isoInstant converts it.
        return BackendPairingRequest(
            tvPairingToken = created.str("tvPairingToken", 43, 43, ::isCanonicalToken),
            pairRequestId = created.str("pairRequestId", 1, 80, ::isUuid),
            pairingCode = created.str("pairingCode", 4, 4, ::isNumericCode),
            expiresAt = isoInstant(created.str("expiresAt", 20, 24, ::isCanonicalIso)),
        )
    }

    private suspend fun tvPost(
        suffix: String,
        token: String?,
        request: JsonObject,
        expected: Set<Int>,
    ): JsonObject {
        // The finally block zeroes the encoded bytes whether the size check throws, the call fails
        // or it succeeds. A body of 8193 bytes is rejected before any network traffic, while 8192
        // is still allowed.
        val raw = request.toString().encodeToByteArray()
        try {
            if (raw.size > MAX_REQUEST_BYTES) throw ServiceException("invalid_request")
            return call("POST", "/v1/tv-pairings$suffix", token, raw, expected)
        } finally {
            raw.fill(0)
        }
    }

    private suspend fun call(
        method: String,
        path: String,
        token: String?,
        body: ByteArray?,
        expected: Set<Int>,
    ): JsonObject {
        // A malformed token fails as unauthorized before the transport is touched.
        if (token != null && !isCanonicalToken(token)) {
            throw ServiceException("unauthorized")
        }
        // Cancellation and ServiceException pass through unchanged so coroutine cancellation still
        // propagates. Any other transport exception becomes a ServiceException carrying the code
        // from serviceTransportError.
        val reply = try {
            wire.execute(method, path, token, body)
        } catch (error: CancellationException) {
            throw error
        } catch (error: ServiceException) {
            throw error
        } catch (error: Exception) {
            throw ServiceException(serviceTransportError(error))
        }
        if (reply.body.size > MAX_RESPONSE_BYTES) {
            reply.body.fill(0)
            throw ServiceException("invalid_response")
        }
        // The body counts as an error report only when it parses to an object holding just an
        // "error" string of 1 to 64 characters that appears in ERROR_CODES. An unlisted code falls
        // back to serviceHttpError(status, true), and any parse failure falls back to
        // serviceHttpError(status).
        if (reply.status !in expected) {
            val code = try {
                val failure = parseServiceJson(decodeUtf8(reply.body))
                failure.exact(setOf("error"))
                val reported = failure.str("error", 1, 64)
                if (reported in ERROR_CODES) reported else serviceHttpError(reply.status, true)
            } catch (_: Exception) {
                serviceHttpError(reply.status)
            }
            reply.body.fill(0)
            throw ServiceException(code)
        }
        // A 204 reply must have an empty body and yields an empty JsonObject. Every failure here,
        // including that check's own ServiceException, is reported as invalid_response, and the
        // finally block still wipes the body.
        return try {
            if (reply.status == 204) {
                if (reply.body.isNotEmpty()) throw ServiceException("invalid_response")
                JsonObject()
            } else {
                parseServiceJson(decodeUtf8(reply.body))
            }
        } catch (_: Exception) {
            throw ServiceException("invalid_response")
        } finally {
            reply.body.fill(0)
        }
    }

    private suspend fun httpsRequest(
        method: String,
        path: String,
        bearer: String?,
        body: ByteArray?,
    ): HttpReply = suspendCancellableCoroutine { continuation ->
        // The attempt owns this copy and must never mutate the caller's buffer.
        val requestBody = body?.copyOf()
        val connectionRef = AtomicReference<HttpURLConnection?>(null)
        // The blocking I/O runs on a dedicated daemon thread so the coroutine's thread is not
        // held. The worker resumes the continuation with the reply or the error and always wipes
        // its copy of the body.
        val worker = Thread(
            {
                try {
                    val reply = httpsRequestBlocking(
                        method = method,
                        path = path,
                        bearer = bearer,
                        body = requestBody,
                        onConnection = connectionRef::set,
                        isActive = { continuation.isActive },
                    )
                    continuation.resume(reply)
                } catch (error: Throwable) {
                    continuation.resumeWithException(error)
                } finally {
                    requestBody?.fill(0)
                }
            },
            "welberia-service-http",
        ).apply { isDaemon = true }
        // Disconnecting the connection that the worker published through connectionRef unblocks a
        // pending connect or read. getAndSet(null) makes sure this handler disconnects it at most
        // once.
        continuation.invokeOnCancellation {
            connectionRef.getAndSet(null)?.disconnect()
            worker.interrupt()
        }
        // If the thread never starts, the worker's finally never runs, so the copy is wiped here
        // instead.
        try {
            worker.start()
        } catch (error: Exception) {
            requestBody?.fill(0)
            continuation.resumeWithException(error)
        }
    }

    internal fun httpsRequestBlocking(
        method: String,
        path: String,
        bearer: String?,
        body: ByteArray?,
        onConnection: (HttpURLConnection?) -> Unit,
        isActive: () -> Boolean,
    ): HttpReply {
        // Only the configured origin's scheme, host and port may be contacted.
        if (!isActive()) throw CancellationException()
        val url = URL(origin + path)
        // A missing port counts as 443 on both sides. An origin with no port therefore matches a
        // URL with an explicit :443, while :8443 is rejected as network_error.
        if (
            !url.protocol.equals("https", ignoreCase = true) ||
            !url.host.equals(URI(origin).host, ignoreCase = true) ||
            (if (url.port == -1) 443 else url.port) != if (URI(origin).port == -1) 443 else URI(origin).port
        ) {
            throw ServiceException("network_error")
        }
        // The connection is published before the next isActive check, so a cancellation that
        // arrives after this point can still disconnect it.
        val connection = connectionOpener(url).apply { onConnection(this) }
        if (!isActive()) {
            connection.disconnect()
            throw CancellationException()
        }
        connection.apply {
            // Redirects stay off so that a reply cannot move the request to another host.
            instanceFollowRedirects = false
            useCaches = false
            connectTimeout = 10_000
            readTimeout = 15_000
            requestMethod = method
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Cache-Control", "no-store")
            setRequestProperty("Connection", "close")
            bearer?.let { setRequestProperty("Authorization", "Bearer $it") }
            body?.let {
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                // Fixed-length streaming sends exactly body.size bytes.
                setFixedLengthStreamingMode(it.size)
            }
        }
        try {
            if (!isActive()) throw CancellationException()
            body?.let { val raw = it; connection.outputStream.use { output -> output.write(raw) } }
            val status = connection.responseCode
            // Statuses of 400 and above read errorStream, which may be null; in that case the body
            // is empty.
            val stream = if (status >= 400) connection.errorStream else connection.inputStream
            return HttpReply(status, stream?.use { it.bounded() } ?: ByteArray(0))
        } finally {
            connection.disconnect()
        }
    }

    private fun InputStream.bounded(): ByteArray {
        // The buffer is one byte larger than the limit so that overflow can be detected. A stream
        // of exactly 1048576 bytes then reads EOF and returns, while a stream of 1048577 pushes
        // offset past the limit and throws.
        val buffer = ByteArray(MAX_RESPONSE_BYTES + 1)
        try {
            var offset = 0
            while (true) {
                val count = read(buffer, offset, buffer.size - offset)
                if (count < 0) return buffer.copyOf(offset)
                offset += count
                if (offset > MAX_RESPONSE_BYTES) throw ServiceException("invalid_response")
            }
        } finally {
            // The working buffer is always wiped, and the caller owns only the trimmed copy that
            // is returned.
            buffer.fill(0)
        }
    }

    private companion object {
        const val MAX_REQUEST_BYTES = 8 * 1024
        const val MAX_RESPONSE_BYTES = 1024 * 1024
    }
}
