/*
 * Implements the admin node operations of ServiceApi on top of a shared call helper: registering a
 * node, listing nodes, and reading or changing a node's country. Each method checks its arguments
 * locally, builds its JSON body by hand with quote(), and sends it through call with the set of
 * accepted status codes. The reply is parsed with exact-key checks and then compared with what was
 * sent, and any mismatch goes to bad(). Request bodies are kept as byte arrays so that finally can
 * zero them after the call.
 */
package app.welberia.client.service.api

import com.google.gson.JsonObject
import java.util.Locale

class HttpsServiceApi : ServiceApi {

    // ===== 节点管理 (admin) =====
    override suspend fun registerNode(token: String, registration: ServiceNodeRegistration): ServiceNode {
        registration.operationId.validOpaqueId()
        registration.id.validOpaqueId()
        // Country must be exactly two uppercase ASCII letters. Name must be 1 to 64 characters,
        // not blank, with no control or format characters, so a zero-width character in the name
        // is rejected.
        if (!Regex("[A-Z]{2}").matches(registration.country) ||
            registration.name.isBlank() ||
            registration.name.length > 64 ||
            registration.name.any { it.isISOControl() || it.category == CharCategory.FORMAT }
        ) throw ServiceException("invalid_request")
        // Any exception from validateEndpoint becomes invalid_request, so callers see one error
        // code for every bad input.
        runCatching { validateEndpoint(registration.endpoint) }.onFailure { throw ServiceException("invalid_request") }
        // Both keys must be 64 lowercase hex characters, and a key made only of '0' characters is
        // refused.
        if (!Regex("[0-9a-f]{64}").matches(registration.serverPublicKey) || registration.serverPublicKey.all { it == '0' } ||
            !Regex("[0-9a-f]{64}").matches(registration.headerProtectionKey) ||
            registration.headerProtectionKey.all { it == '0' } ||
            !isCanonicalToken(registration.agentToken) || !validManagedSubnet(registration.subnet)
        ) throw ServiceException("invalid_request")
        val body = (
            "{\"operation_id\":${registration.operationId.quote()},\"id\":${registration.id.quote()}," +
            "\"country\":${registration.country.quote()},\"name\":${registration.name.quote()}," +
            "\"endpoint\":${registration.endpoint.quote()},\"server_public_key\":${registration.serverPublicKey.quote()}," +
            "\"subnet\":${registration.subnet.quote()}," +
            "\"header_protection_key\":${registration.headerProtectionKey.quote()}," +
            "\"agent_token\":${registration.agentToken.quote()}}"
        ).encodeToByteArray()
        try {
            // Only 201 is accepted. The reply must echo the sent fields and describe a fresh node:
            // status draft, revision 1, unavailable, with no ack time.
            return parseNode(call("POST", "/v1/admin/nodes", token, body, setOf(201)), true).also {
                if (it.id != registration.id || it.country != registration.country ||
                    it.name != registration.name || it.endpoint != registration.endpoint ||
                    it.serverPublicKey != registration.serverPublicKey ||
                    it.status != "draft" || it.revision != 1L || it.available || it.lastAckAt != null
                ) bad()
            }
        } finally {
            // The body carries key material and the agent token; wipe it on every path.
            body.fill(0)
        }
    }

    override suspend fun adminNodes(token: String): List<ServiceAdminNode> {
        val raw = call("GET", "/v1/admin/nodes", token, null, setOf(200))
        // The reply object may hold only the nodes key.
        raw.exact(setOf("nodes"))
        val arr = raw.arr("nodes")
        val nodes = (0 until arr.size()).map { index ->
            val item = arr[index].asObject()
            val nodeFields = setOf("id", "country", "name", "endpoint", "server_public_key", "status", "revision", "available", "last_ack_at", "last_ack_revision", "can_publish")
            // Each item must carry exactly these eleven keys, no more and no fewer.
            item.exact(nodeFields)
            // Parse the plain node fields without the admin-only ones.
            val nodeJson = JsonObject().apply {
                // Copies the nine plain fields into a new object so parseNode sees the same shape
                // as a single-node reply.
                nodeFields.filterNot { it in setOf("last_ack_revision", "can_publish") }.forEach { key -> add(key, item[key]) }
            }
            val node = parseNode(nodeJson, true)
            val ack = item.long("last_ack_revision")
            val publish = item.bool("can_publish")
            // An ack revision may not be ahead of the node revision. Publishing is allowed only
            // for draft or withdrawn nodes that have an ack time and an ack equal to the revision.
            // For example, revision 3 with ack 2 and can_publish true is rejected.
            if (ack > node.revision ||
                (publish && (node.status !in setOf("draft", "withdrawn") ||
                    node.lastAckAt == null || ack != node.revision))
            ) bad()
            ServiceAdminNode(node, ack, publish)
        }
        // Two items with the same node id make the whole list invalid.
        if (nodes.map { it.node.id }.toSet().size != nodes.size) bad()
        return nodes
    }

    private fun parseCountry(o: JsonObject, nodeId: String): ServiceNodeCountry {
        o.exact(setOf("node_id", "country", "revision", "node_revision"))
        return ServiceNodeCountry(o.str("node_id", 1, 128), o.str("country", 2, 2), o.long("revision"), o.long("node_revision")).also {
            // The reply must name the requested node and carry a positive node revision.
            if (it.nodeId != nodeId || !Regex("[A-Z]{2}").matches(it.country) || it.nodeRevision <= 0L) bad()
        }
    }

    override suspend fun nodeCountry(token: String, nodeId: String): ServiceNodeCountry {
        nodeId.validOpaqueId()
        return parseCountry(
            call(
                "GET",
                "/v1/admin/nodes/${nodeId.encodePath()}/country",
                token,
                null,
                setOf(200),
            ),
            nodeId,
        )
    }

    override suspend fun setNodeCountry(
        token: String,
        nodeId: String,
        operationId: String,
        expectedRevision: Long,
        expectedCountryRevision: Long,
        country: String,
    ): ServiceNodeCountry {
        nodeId.validOpaqueId()
        operationId.validOpaqueId()
        // A country revision of 0 is allowed, but the node revision must be at least 1. The
        // country must appear in Locale's ISO list.
        if (expectedRevision <= 0L ||
            expectedCountryRevision < 0L ||
            country !in Locale.getISOCountries()
        ) throw ServiceException("invalid_request")
        val body = (
            "{\"operation_id\":${operationId.quote()},\"expected_revision\":$expectedRevision," +
                "\"expected_country_revision\":$expectedCountryRevision,\"country\":${country.quote()}}"
        ).encodeToByteArray()
        try {
            return parseCountry(
                call(
                    "POST",
                    "/v1/admin/nodes/${nodeId.encodePath()}/country",
                    token,
                    body,
                    setOf(200),
                ),
                nodeId,
            ).also {
                // The node revision must equal the expected one, and the country revision must
                // move past the expected value. For example, if 4 is expected, the reply needs 5
                // or more.
                if (it.country != country || it.nodeRevision != expectedRevision ||
                    it.revision <= expectedCountryRevision
                ) bad()
            }
        } finally {
            body.fill(0)
        }
    }

}
