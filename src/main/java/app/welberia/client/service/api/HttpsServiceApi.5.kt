/*
 * Implements ServiceApi over HTTPS for authentication, devices, nodes, node access and admin
 * operations. Each method checks its arguments locally, builds a JSON request body by hand with
 * quote, and passes method, path, an optional token, the body and the accepted status codes to
 * call. It then checks the response with exact, reads fields through str, obj, arr and long, and
 * turns them into result types with the parse helpers. The only state is baseUri, fixed at
 * construction. Bootstrap, login and refresh take no token, while the other calls take one.
 */
package app.welberia.client.service.api

import com.google.common.net.InternetDomainName
import java.net.URI

/** Strict HTTPS implementation for real service deployments. */
class HttpsServiceApi(private val baseUrl: String? = null) : ServiceApi {
    /**
     * Parsed once in the constructor, so an unusable base URL fails when the object is built
     * rather than on the first request; a null baseUrl leaves this null.
     */
    private val baseUri = baseUrl?.toHttpsBaseUri()
    private val placeholderHosts = setOf(
        "service.example",
        "fake.example",
        "test.example",
    )

    /**
     * The body is held as a byte array so the finally block can zero it after the call, whether
     * the call returns or throws.
     */
    override suspend fun bootstrap(inviteToken: String, password: String): AppSession {
        val bytes = ("{\"invite_token\":${quote(inviteToken)},\"password\":${quote(password)}}").toByteArray(Charsets.UTF_8)
        try {
            val root = call("POST", "/auth/v1/bootstrap", null, bytes, setOf(200))
            return parseSession(root)
        } finally {
            // Overwrites the encoded body, which contains the password, so this array no longer
            // holds it; the String arguments are untouched.
            bytes.fill(0)
        }
    }

    override suspend fun login(email: String, password: String): AppSession {
        val bytes = ("{\"email\":${quote(email)},\"password\":${quote(password)}}").toByteArray(Charsets.UTF_8)
        try {
            val root = call("POST", "/auth/v1/login", null, bytes, setOf(200))
            return parseSession(root)
        } finally {
            bytes.fill(0)
        }
    }

    override suspend fun register(email: String, password: String) {
        val bytes = ("{\"email\":${quote(email)},\"password\":${quote(password)}}").toByteArray(Charsets.UTF_8)
        try {
            val root = call("POST", "/auth/v1/register", null, bytes, setOf(204))
            // A 204 reply is expected, and the empty key set is passed to exact for the returned
            // root.
            exact(root, emptySet())
        } finally {
            bytes.fill(0)
        }
    }

    override suspend fun refresh(refreshToken: String): Pair<String, String> {
        val bytes = ("{\"refresh_token\":${quote(refreshToken)}}").toByteArray(Charsets.UTF_8)
        try {
            val root = call("POST", "/auth/v1/refresh", null, bytes, setOf(200))
            exact(root, setOf("access_token", "refresh_token"))
            // Both tokens are read with a length of 20 to 65536, and the access token comes first
            // in the pair.
            return str(root, "access_token", 20, 65536) to str(root, "refresh_token", 20, 65536)
        } finally {
            bytes.fill(0)
        }
    }

    override suspend fun registerDevice(token: String, name: String, platform: String, publicKey: String): ServiceDevice {
        val registrationBytes = ("{\"name\":${quote(name)},\"platform\":${quote(platform)},\"public_key\":${quote(publicKey)}}")
            .toByteArray(Charsets.UTF_8)
        try {
            val root = call("POST", "/v1/devices", token, registrationBytes, setOf(200))
            return parseDevice(obj(root, "device"))
        } finally {
            registrationBytes.fill(0)
        }
    }

    override suspend fun revokeDevice(token: String, deviceId: String) {
        // The id must be 1 to 128 printable ASCII characters (space through tilde) before it is
        // put, path-encoded, into the URL.
        require(deviceId.length in 1..128 && deviceId.all { it.code in 0x20..0x7e })
        call("POST", "/v1/devices/${encodePath(deviceId)}/revoke", token, null, setOf(204))
    }

    override suspend fun nodes(token: String): List<ServiceNode> {
        val root = call("GET", "/v1/nodes", token, null, setOf(200))
        exact(root, setOf("nodes"))
        // Rejects the list if two nodes share an id: for ids a, b, a the set has size 2 against a
        // list size of 3.
        return arr(root, "nodes").map { parseNode(asObject(it), false) }.also { nodes ->
            require(nodes.map { it.id }.toSet().size == nodes.size)
        }
    }

    override suspend fun registerNode(
        token: String,
        operationId: String,
        identityKey: String,
        host: String,
        port: Int,
        transportKey: String,
    ): ServiceNode {
        validOpaqueId(operationId)
        // Both keys must be 1 to 4096 characters long, and the port must be a valid TCP port from
        // 1 to 65535.
        require(port in 1..65535 && identityKey.length in 1..4096 && transportKey.length in 1..4096)
        // A host is at most 253 characters, the DNS name limit, and must be printable ASCII
        // without spaces.
        require(host.length in 1..253 && host.all { it.code in 0x21..0x7e })
        val bytes = ("{\"operation_id\":${quote(operationId)},\"identity_public_key\":${quote(identityKey)}," +
            "\"host\":${quote(host)},\"port\":$port,\"server_public_key\":${quote(transportKey)}}").toByteArray()
        try {
            // A 201 is the only accepted status here, unlike the 200 used by the other POST calls.
            return parseNode(call("POST", "/v1/nodes", token, bytes, setOf(201)), true)
        } finally {
            bytes.fill(0)
        }
    }

    override suspend fun listNodeIdentities(token: String): List<NodeIdentityRecord> {
        val root = call("GET", "/v1/node-identities", token, null, setOf(200))
        exact(root, setOf("identities"))
        return arr(root, "identities").map { identity ->
            val item = asObject(identity)
            exact(item, setOf("identity_key_id", "identity_public_key"))
            val key = str(item, "identity_public_key", 8, 4096)
            // Keys must be printable ASCII; key ids get the same check after mapping, along with a
            // check that no key id repeats.
            require(key.all { it.code in 0x20..0x7e })
            NodeIdentityRecord(str(item, "identity_key_id", 20, 512), key)
        }.also { identities ->
            require(identities.all { it.keyId.all { char -> char.code in 0x20..0x7e } })
            require(identities.map { it.keyId }.toSet().size == identities.size)
        }
    }

    override suspend fun requestNodeAccess(token: String, operationId: String): NodeAccess {
        validOpaqueId(operationId)
        val bytes = ("{\"operation_id\":${quote(operationId)}}").toByteArray()
        try {
            val access = parseNodeAccess(call("POST", "/v1/node-access", token, bytes, setOf(200)))
            // The reply must echo the operation id that was sent, so access granted for a
            // different operation is rejected.
            require(access.operationId == operationId)
            require(access.transportKey.all { it.code in 0x20..0x7e })
            return access
        } finally {
            bytes.fill(0)
        }
    }

    /**
     * parseCurrentNodeAccess can return null, and only a non-null result gets the transport key
     * check.
     */
    override suspend fun currentNodeAccess(token: String): NodeAccess? =
        parseCurrentNodeAccess(call("GET", "/v1/node-access", token, null, setOf(200)))
            ?.also { require(it.transportKey.all { char -> char.code in 0x20..0x7e }) }

    override suspend fun setNodeStatus(
        token: String,
        nodeId: String,
        operationId: String,
        status: String,
        expectedRevision: Long,
    ): ServiceNode {
        validOpaqueId(nodeId)
        validOpaqueId(operationId)
        // Only three status values are accepted, and the revision must be positive; either failure
        // throws before any request is made.
        if (status !in setOf("published", "withdrawn", "retired") || expectedRevision <= 0L) {
            throw ServiceException("invalid_request")
        }
        val bytes = ("{\"operation_id\":${quote(operationId)},\"status\":${quote(status)}," +
            "\"expected_revision\":$expectedRevision}").toByteArray(Charsets.UTF_8)
        try {
            return parseNode(call("POST", "/v1/admin/nodes/${encodePath(nodeId)}/status", token, bytes, setOf(200)), true)
        } finally {
            bytes.fill(0)
        }
    }

    override suspend fun pending(token: String): List<ServiceAccount> {
        val root = call("GET", "/v1/admin/requests", token, null, setOf(200))
        exact(root, setOf("accounts"))
        val items = arr(root, "accounts")
        return (0 until items.size()).map { parseAccount(asObject(items[it])) }
    }

    override suspend fun approve(
        token: String,
        accountId: String,
        operationId: String,
        devices: Int,
        days: Int,
        lifetime: Boolean,
    ): ServiceAccount {
        bounded(accountId, 1, 128)
        bounded(operationId, 1, 128)
        // Ids are limited to letters, digits, underscore and hyphen, which also bounds them to 128
        // characters.
        if (!Regex("[A-Za-z0-9_-]{1,128}").matches(accountId) || !Regex("[A-Za-z0-9_-]{1,128}").matches(operationId)) {
            bad()
        }
        // Lifetime grants carry no day count; timed grants use one of the fixed terms.
        if (devices !in 1..5 || (lifetime && days != 0) || (!lifetime && days !in setOf(14, 30, 90, 180))) {
            bad()
        }
        val bytes = ("{\"operation_id\":${quote(operationId)},\"devices\":$devices,\"days\":$days," +
            "\"lifetime\":$lifetime}").toByteArray(Charsets.UTF_8)
        try {
            return parseAccount(call("POST", "/v1/admin/accounts/${encodePath(accountId)}/approve", token, bytes, setOf(200)))
        } finally {
            bytes.fill(0)
        }
    }

    override suspend fun devices(token: String): ServiceDevices =
        parseDevices(call("GET", "/v1/devices", token, null, setOf(200)))

    override suspend fun adminAccounts(token: String): List<ServiceAdminAccount> {
        val root = call("GET", "/v1/admin/accounts", token, null, setOf(200))
        exact(root, setOf("accounts"))
        val items = arr(root, "accounts")
        val accounts = (0 until items.size()).map {
            val item = asObject(items[it])
            exact(item, setOf("account", "revision"))
            ServiceAdminAccount(parseAccount(obj(item, "account")), long(item, "revision"))
        }
        // Two entries with the same account id make the whole list fail rather than being merged.
        if (accounts.map { it.account.id }.toSet().size != accounts.size) {
            bad()
        }
        return accounts
    }

    override suspend fun adminAudit(token: String, cursor: String, limit: Int): ServiceAuditPage {
        // The cursor may be empty but cannot hold control characters, and the limit follows the
        // 100-event cap that is enforced on the reply.
        if (limit !in 1..100 || cursor.length > 4096 || cursor.any { Character.isISOControl(it) }) {
            throw ServiceException("invalid_request")
        }
        val bytes = ("{\"cursor\":${quote(cursor)},\"limit\":$limit}").toByteArray(Charsets.UTF_8)
        // The character limit does not bound the encoded size: 4096 characters of three UTF-8
        // bytes each make 12288 bytes, over 8192. The buffer is zeroed here because the
        // try/finally below has not started yet.
        if (bytes.size > 8192) {
            bytes.fill(0)
            throw ServiceException("invalid_request")
        }
        try {
            val root = call("POST", "/v1/admin/audit/query", token, bytes, setOf(200))
            exact(root, setOf("events", "next_cursor"))
            val items = arr(root, "events")
            // The reply may not hold more than 100 events, whatever limit was requested.
            if (items.size() > 100) {
                bad()
            }
            val events = (0 until items.size()).map {
                val item = asObject(items[it])
                exact(item, setOf("id", "actor_id", "target_id", "action", "at", "actor_label", "target_label"))
                val id = str(item, "id", 1, 128)
                requireOpaqueId(id)
                val actorId = str(item, "actor_id", 1, 128)
                requireOpaqueId(actorId)
                val targetId = str(item, "target_id", 1, 128)
                requireOpaqueId(targetId)
                val action = str(item, "action", 1, 32)
                // The action has to match AUDIT_ACTION as well as being 1 to 32 characters long.
                if (!AUDIT_ACTION.matches(action)) {
                    bad()
                }
                ServiceAuditEvent(
                    id,
                    actorId,
                    targetId,
                    action,
                    instant(str(item, "at", 20, 40)),
                    str(item, "actor_label", 0, 256),
                    str(item, "target_label", 0, 256),
                )
            }
            if (events.map { it.id }.toSet().size != events.size) {
                bad()
            }
            // An empty next_cursor becomes null, so a caller can stop paging on null.
            val nextCursor = str(root, "next_cursor", 0, 4096).ifEmpty { null }
            return ServiceAuditPage(events, nextCursor)
        } finally {
            bytes.fill(0)
        }
    }

    private fun String.toHttpsBaseUri(): URI {
        // A string that URI cannot parse gets the same message as one with the wrong scheme.
        val uri = runCatching { URI(this) }.getOrNull() ?: throw IllegalArgumentException("base URL must be HTTPS")
        require(uri.scheme == "https" && !uri.host.isNullOrEmpty())
        // User info, query and fragment are refused, so the base is only scheme, host and an
        // optional port.
        require(uri.userInfo == null && uri.query == null && uri.fragment == null)
        require(uri.path.isNullOrEmpty() || uri.path == "/")
        // InternetDomainName.from throws on names it cannot parse, and runCatching turns that into
        // null.
        val modern = runCatching { InternetDomainName.from(uri.host) }.getOrNull()
        require(uri.host !in placeholderHosts)
        // When the host could not be parsed, modern is null and only "localhost" is accepted.
        require((modern?.isPublicSuffix ?: uri.host == "localhost"))
        return uri
    }
}
