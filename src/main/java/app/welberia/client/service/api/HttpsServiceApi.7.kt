/*
 * Implements ServiceApi over HTTPS for device enrollment and TV pairing. Each method checks its
 * arguments, sends a request through call or tvPost with the status codes it accepts, then checks
 * the reply's fields before building a result, calling bad() when a reply does not fit. In TV
 * pairing, the TV creates a pairing with its poll secret and later polls, acknowledges or cancels
 * with that secret. A signed-in account looks the pairing up and approves it with its token.
 */
package app.welberia.client.service.api

import app.welberia.client.service.pairing.isValidTVDeviceName
import com.google.gson.JsonObject

class HttpsServiceApi : ServiceApi {

    override suspend fun requestEnrollment(
        token: String,
        operationId: String,
        nodeId: String,
        deviceId: String,
    ): ServiceEnrollment {
        validOpaqueId(operationId)
        validOpaqueId(nodeId)
        validOpaqueId(deviceId)
        // The body is built directly as a byte array, unlike the JsonObject requests below, so
        // that the finally block can zero it; quote is applied to each id.
        val body = ("{\"operation_id\":" + quote(operationId) + ",\"node_id\":" + quote(nodeId) +
                ",\"device_id\":" + quote(deviceId) + "}").toByteArray(Charsets.UTF_8)
        try {
            // Both 200 and 202 replies go through the same parseEnrollment, so an accepted but
            // unfinished enrollment is returned like a finished one.
            return parseEnrollment(call("POST", "/v1/enrollments", token, body, setOf(200, 202)))
        } finally {
            // The request body is wiped once the call has finished, whatever its outcome.
            body.fill(0)
        }
    }

    override suspend fun enrollment(token: String, id: String): ServiceEnrollment {
        validOpaqueId(id)
        // The id is validated first and then path-encoded, so it can only ever form a single path
        // segment after /v1/enrollments/.
        return parseEnrollment(call("GET", "/v1/enrollments/" + encodePath(id), token, null, setOf(200)))
    }

    override suspend fun createTvPairing(
        createId: String,
        pollSecret: String,
        deviceId: String,
        publicKey: String,
        deviceName: String,
        accountIdHint: String,
    ): ServiceTvInvitation {
        validOpaqueId(createId)
        validOpaqueId(deviceId)
        validRequestPublicKey(publicKey)
        // The poll secret must have the same canonical token form that pollTvPairing demands of
        // session tokens. The hint may be at most 128 characters long.
        if (!isCanonicalToken(pollSecret) || !deviceName.isValidTVDeviceName() || accountIdHint.length > 128) {
            throw ServiceException("invalid_request")
        }
        // The account hint is optional; an empty hint is sent as is.
        if (accountIdHint.isNotEmpty()) {
            validOpaqueId(accountIdHint)
        }
        val request = JsonObject().apply {
            addProperty("create_id", createId)
            addProperty("poll_secret", pollSecret)
            addProperty("device_id", deviceId)
            addProperty("public_key", publicKey)
            addProperty("device_name", deviceName)
            addProperty("account_id_hint", accountIdHint)
        }
        // Creating a pairing is unauthenticated, so no token is sent.
        val response = tvPost("", null, request, setOf(200, 201))
        // The reply is limited to these three keys before tvInvitation reads and validates them.
        exact(response, setOf("request_id", "display_code", "expires_at"))
        return tvInvitation(response)
    }

    override suspend fun lookupTvPairing(token: String, requestId: String): ServiceTvLookup {
        val response = tvPost("/lookup", token, tvRequest(requestId), setOf(200))
        exact(
            response,
            setOf(
                "request_id", "display_code", "expires_at", "device_name", "device_id",
                "public_key", "status", "devices",
            ),
        )
        val invitation = tvInvitation(response)
        // The reply must describe the very pairing that was asked for; a reply naming any other
        // request id is rejected.
        if (invitation.requestId != requestId) {
            bad()
        }
        val deviceId = str(response, "device_id", 1, 128)
        requireOpaqueId(deviceId)
        val publicKey = str(response, "public_key", 64, 64)
        validPublicKey(publicKey)
        val deviceName = str(response, "device_name", 1, 64)
        // A name like "\n" or "   " passes the length bound but is rejected here.
        if (deviceName.isBlank() || deviceName.any { it.isISOControl() }) {
            bad()
        }
        val status = str(response, "status", 1, 16)
        // A pairing already used up ("ready" or "acknowledged" on the TV's side) is not a valid
        // lookup status.
        if (status !in setOf("pending", "approved")) {
            bad()
        }
        return ServiceTvLookup(
            invitation.requestId,
            invitation.displayCode,
            invitation.expiresAt,
            deviceName,
            deviceId,
            publicKey,
            status,
            parseDevices(obj(response, "devices")),
        )
    }

    override suspend fun approveTvPairing(token: String, requestId: String, expectedRevision: Long, slot: Int) {
        // Slots run from 0 to 4. For example, slot 5 or a revision of -1 throws invalid_request
        // before any request is sent.
        if (expectedRevision < 0L || slot < 0 || slot >= 5) {
            throw ServiceException("invalid_request")
        }
        val request = tvRequest(requestId).apply {
            addProperty("expected_revision", expectedRevision)
            addProperty("slot", slot)
        }
        val response = tvPost("/approve", token, request, setOf(200))
        exact(response, setOf("status"))
        if (str(response, "status", 1, 16) != "approved") {
            bad()
        }
    }

    override suspend fun pollTvPairing(pollSecret: String, requestId: String): ServiceSession? {
        val response = tvPost("/poll", pollSecret, tvRequest(requestId), setOf(200))
        // The status decides which keys the reply may hold. "ready" yields a session, "pending"
        // returns null so the caller polls again, and "acknowledged" throws pairing_acknowledged.
        return when (str(response, "status", 1, 16)) {
            "ready" -> {
                exact(response, setOf("status", "token", "expires_at", "account"))
                // The token must be exactly 43 characters and in canonical form before it is used.
                val token = str(response, "token", 43, 43)
                if (!isCanonicalToken(token)) {
                    bad()
                }
                val account = parseAccount(obj(response, "account"))
                // A paired TV must never receive an admin or unapproved session.
                if (account.admin || account.status != "approved") {
                    bad()
                }
                ServiceSession(token, instant(str(response, "expires_at", 20, 40)), account)
            }
            "pending" -> {
                exact(response, setOf("status"))
                null
            }
            "acknowledged" -> {
                exact(response, setOf("status"))
                throw ServiceException("pairing_acknowledged")
            }
            else -> bad()
        }
    }

    override suspend fun ackTvPairing(pollSecret: String, requestId: String) {
        // Only a 204 reply is accepted, and nothing is read from it; the same holds for cancel.
        tvPost("/ack", pollSecret, tvRequest(requestId), setOf(204))
    }

    override suspend fun cancelTvPairing(pollSecret: String, requestId: String) {
        tvPost("/cancel", pollSecret, tvRequest(requestId), setOf(204))
    }

    private fun tvInvitation(response: JsonObject): ServiceTvInvitation {
        val requestId = str(response, "request_id", 1, 128)
        requireOpaqueId(requestId)
        val displayCode = str(response, "display_code", 8, 8)
        // The code must be exactly eight ASCII digits, for example "04821937"; the length check
        // alone would also pass letters.
        if (!Regex("[0-9]{8}").matches(displayCode)) {
            bad()
        }
        return ServiceTvInvitation(requestId, displayCode, instant(str(response, "expires_at", 20, 40)))
    }

    /**
     * Every request keyed by a pairing id passes through here, so the id is validated before any
     * request is sent.
     */
    private fun tvRequest(id: String): JsonObject {
        validOpaqueId(id)
        return JsonObject().apply {
            addProperty("request_id", id)
        }
    }
}
