/*
 * Every override validates its arguments before building a body, so a malformed id or out-of-range
 * number raises ServiceException("invalid_request") without any network call. JSON bodies are
 * assembled by string templates: strings go through quote, while numbers and booleans are inserted
 * raw. Each call passes the method, a path whose account segment goes through encodePath, the
 * token, the body and an accepted status set of only 200. The reply is then parsed into the
 * method's result type, and every Throwable is passed to rethrow.
 */
package app.welberia.client.service.api

// Overrides that send account and device commands to the service: each validates its arguments,
// builds a JSON request body where one is sent, sends it, parses the reply, and clears the body
// bytes afterwards.
class HttpsServiceApi : ServiceApi {
    /**
     * This is a GET with a null body, so there are no bytes to clear afterwards.
     */
    override suspend fun adminAccountDevices(token: String, accountId: String): ServiceDevices { validOpaqueId(accountId)
        val value = call("GET", "/v1/admin/accounts/${encodePath(accountId)}/devices", token, null, setOf(200))
        return parseDevices(value) }

    override suspend fun changeAccount(
        token: String,
        accountId: String,
        operationId: String,
        expectedRevision: Long,
        kind: String,
        devices: Int,
        days: Int,
        lifetime: Boolean,
        admin: Boolean,
    ): ServiceAccountReceipt = try {
        validOpaqueId(accountId)
        validOpaqueId(operationId)
        // A revision of zero is accepted; only negative values are rejected.
        if (expectedRevision < 0 || kind !in setOf("extend", "limit", "block", "grant", "role")) throw ServiceException("invalid_request")
        if (kind == "limit" && devices !in 1..5) throw ServiceException("invalid_request")
        // With lifetime true the days check is skipped: lifetime=true with days=7 passes, but
        // lifetime=false with days=7 is rejected.
        if (kind == "extend" && !lifetime && days !in setOf(14, 30, 90, 180)) throw ServiceException("invalid_request")
        // A grant must pass both checks, for example devices=3, lifetime=false, days=30 passes,
        // while devices=0 fails whatever days holds.
        if (kind == "grant" && (devices !in 1..5 || !lifetime && days !in setOf(14, 30, 90, 180))) throw ServiceException("invalid_request")
        // Devices and days are sent for every kind, including block and role, whose values are
        // never range-checked.
        val bytes = (
            "{\"operation_id\":${quote(operationId)},\"expected_revision\":$expectedRevision,\"kind\":${quote(kind)}," +
            "\"devices\":$devices,\"days\":$days,\"lifetime\":$lifetime,\"admin\":$admin}"
        ).encodeToByteArray()
        try {
            parseAccountReceipt(call("POST", "/v1/admin/accounts/${encodePath(accountId)}/commands", token, bytes, setOf(200)))
        } finally {
            // The finally block zeroes the body whether the call returns or throws.
            bytes.fill(0)
        }
    } catch (thrown: Throwable) {
        throw rethrow(thrown)
    }

    /**
     * The slot must be in 0..4, and three ids are validated before the body is built.
     */
    override suspend fun revokeAccountDevice(token: String, accountId: String, operationId: String, expectedRevision: Long, slot: Int, deviceId: String): ServiceAccountReceipt = try { validOpaqueId(accountId); validOpaqueId(operationId); validOpaqueId(deviceId); if (expectedRevision < 0 || slot !in 0..4) throw ServiceException("invalid_request")
        val bytes = "{\"operation_id\":${quote(operationId)},\"expected_revision\":$expectedRevision,\"slot\":$slot,\"device_id\":${quote(deviceId)}}".encodeToByteArray()
        try { parseAccountReceipt(call("POST", "/v1/admin/accounts/${encodePath(accountId)}/devices/revoke", token, bytes, setOf(200))) } finally { bytes.fill(0) }
    } catch (thrown: Throwable) { throw rethrow(thrown) }

    override suspend fun revokeOwnDevice(token: String, operationId: String, expectedRevision: Long, slot: Int, deviceId: String): ServiceDeviceReceipt = try {
        validOpaqueId(operationId); validOpaqueId(deviceId); if (expectedRevision < 0 || slot !in 0..4) throw ServiceException("invalid_request")
        // The same commands endpoint as bindDevice is used, with the kind field set to revoke.
        val bytes = "{\"operation_id\":${quote(operationId)},\"kind\":\"revoke\",\"slot\":$slot,\"device_id\":${quote(deviceId)},\"public_key\":\"\",\"expected_revision\":$expectedRevision}".encodeToByteArray()
        try { parseDeviceReceipt(call("POST", "/v1/devices/commands", token, bytes, setOf(200))) } finally { bytes.fill(0) }
    } catch (thrown: Throwable) { throw rethrow(thrown) }
    override suspend fun bindDevice(
        token: String,
        operationId: String,
        slot: Int,
        deviceId: String,
        publicKey: String,
    ): ServiceDeviceReceipt = try {
        validOpaqueId(operationId)
        validOpaqueId(deviceId)
        // The bind body carries no expected_revision, unlike the revoke command.
        validRequestPublicKey(publicKey)
        if (slot !in 0..4) throw ServiceException("invalid_request")
        val bytes =
            (
                "{\"operation_id\":${quote(operationId)},\"kind\":\"bind\",\"slot\":$slot," +
                    "\"device_id\":${quote(deviceId)},\"public_key\":${quote(publicKey)}}"
                ).encodeToByteArray()
        try {
            parseDeviceReceipt(call("POST", "/v1/devices/commands", token, bytes, setOf(200)))
        } finally {
            bytes.fill(0)
        }
    } catch (thrown: Throwable) {
        throw rethrow(thrown)
    }
}
