/*
 * Stands in for the control service's storage and rules (see ControlServer.kt): accounts with PBKDF2 password
 * hashes, sessions (32-byte tokens) with expiry, device slots and their revision, nodes with revisions and agents,
 * enrollments and the profiles built for them, promotion campaigns and their use, VLook link state, TV pairing
 * requests, and the audit trail of admin actions. Every answer is computed from these; one lock guards them all.
 * Besides the client's endpoints it serves what other parties of the real service send: a node agent's look at its
 * node (GET /v1/agent/nodes/{id}: status and revision) and its ack (POST /v1/agent/ack), the VLook bot's
 * confirmation (POST /stand-in/vlook/confirm) and, for tests, the passing of time (POST /stand-in/clock {"seconds": n}).
 */
package app.welberia.control

import app.welberia.host.resolver.ResolverStandIn
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.Strictness
import com.google.gson.stream.JsonReader
import java.io.StringReader
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

class ControlState(val origin: String, nodes: String, private val enrollDelayMillis: Long) {
    private val random = SecureRandom()
    private var clockOffset = Duration.ZERO
    private val accounts = LinkedHashMap<String, Account>()
    private val sessions = HashMap<String, Session>()
    private val nodes = LinkedHashMap<String, Node>()
    private val enrollments = HashMap<String, Enrollment>()
    private val campaigns = LinkedHashMap<String, Campaign>()
    private val pairings = HashMap<String, Pairing>()
    private val pairingsByCreate = HashMap<String, String>()
    private val claims = HashMap<String, String>() // device claim -> account id
    private val trialClaims = HashSet<String>()
    private val audit = ArrayList<AuditEvent>()
    private val operations = HashMap<String, Reply>()
    private val signingKey = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
    private val agents = Executors.newSingleThreadScheduledExecutor { Thread(it, "control-node-agents").apply { isDaemon = true } }

    class Account(val id: String, val email: String, val salt: ByteArray, val hash: ByteArray) {
        var admin = false
        var status = "pending"
        var deviceLimit = 1
        var expiresAt: Instant? = null
        var revision = 1L
        val slots = Array(5) { Slot("", "") }
        var lastMutationAt: Instant? = null
        var promotion: String? = null
        var vlook = VLook()
    }
    data class Slot(val deviceId: String, val publicKey: String)
    class Session(val accountId: String, val expiresAt: Instant)
    class Node(
        val id: String, var country: String, val name: String, val endpoint: String, val serverPublicKey: String,
        val subnet: String, val headerKey: String, val agentToken: String?,
    ) {
        var status = "draft"
        var revision = 1L
        var countryRevision = 0L
        var lastAckAt: Instant? = null
        var lastAckRevision = 0L
        val peers = LinkedHashMap<String, String>() // device public key -> address
    }
    class Enrollment(val id: String, val accountId: String, val nodeId: String, val deviceId: String, val publicKey: String) {
        var status = "pending"
        var profile: JsonObject? = null
    }
    class Campaign(
        val code: String, val source: String, val label: String, val kind: String, val percent: Int,
        val maxUses: Long, val expiresAt: Instant?, val createdAt: Instant,
    ) {
        var uses = 0L
        var active = true
    }
    class VLook(
        val state: String = "unlinked", val username: String = "", val generation: String = "",
        val code: String = "", val expiresAt: Instant? = null, val eligible: Boolean? = null,
    )
    class Pairing(
        val id: String, val pollSecret: String, val deviceId: String, val publicKey: String, val deviceName: String,
        val displayCode: String, val expiresAt: Instant,
    ) {
        var status = "pending" // pending, approved, ready, acknowledged, cancelled
        var accountId: String? = null
        var token: String? = null
    }
    class AuditEvent(val id: String, val actor: Account, val target: String, val targetLabel: String, val action: String, val at: Instant)

    init {
        for (entry in nodes.split(';').filter(String::isNotBlank)) {
            val (id, country, name, endpoint) = entry.split(',').map(String::trim)
            val node = Node(id, country, name, endpoint, x25519Public(), "10.66.${this.nodes.size + 1}.0/24", hex(bytes(32)), null)
            node.status = "published"
            node.lastAckAt = now()
            node.lastAckRevision = 1
            this.nodes[id] = node
        }
    }

    private fun now(): Instant = Instant.now().plus(clockOffset).truncatedTo(ChronoUnit.SECONDS)

    fun makeAdmin(email: String, password: CharArray) = synchronized(this) {
        newAccount(email, password).apply {
            admin = true
            status = "approved"
            deviceLimit = 5
        }
    }

    // ---- request handling ----

    fun handle(method: String, path: String, bearer: String?, text: String): Reply = synchronized(this) {
        val body = if (text.isEmpty()) JsonObject() else parse(text)
        val route = "$method $path"
        fun match(pattern: String) = Regex(pattern).matchEntire(route)?.groupValues
        match("POST /v1/auth/register")?.let { return register(body) }
        match("POST /v1/auth/login")?.let { return login(body) }
        match("POST /v1/tv-pairings")?.let { return createPairing(body) }
        match("POST /v1/tv-pairings/(poll|ack|cancel)")?.let { return pairingBySecret(it[1], bearer, body) }
        match("POST /v1/agent/ack")?.let { return agentAck(bearer, body) }
        match("GET /v1/agent/nodes/([A-Za-z0-9_-]{1,128})")?.let {
            val node = agentNode(it[1], bearer)
            return ok(obj("node_id" to node.id, "status" to node.status, "revision" to node.revision))
        }
        match("POST /stand-in/vlook/confirm")?.let { return vlookConfirm(body) }
        match("POST /stand-in/clock")?.let {
            body.keys("seconds")
            clockOffset = clockOffset.plusSeconds(body.long("seconds"))
            return Reply(204, null)
        }
        val account = authenticate(bearer)
        match("POST /v1/auth/logout")?.let { body.keys(); sessions.remove(bearer); return Reply(204, null) }
        match("GET /v1/me")?.let { return ok(accountJson(account)) }
        match("POST /v1/device-claims")?.let { body.keys("claim"); claim(account, body.claim("claim")); return Reply(204, null) }
        match("GET /v1/devices")?.let { return ok(devicesJson(account)) }
        match("POST /v1/devices/commands")?.let { return once(account, body) { deviceCommand(account, body) } }
        match("GET /v1/nodes")?.let {
            return ok(obj("nodes" to JsonArray().apply { nodes.values.filter(::available).forEach { add(nodeJson(it)) } }))
        }
        match("POST /v1/enrollments")?.let { return once(account, body) { enroll(account, body) } }
        match("GET /v1/enrollments/([A-Za-z0-9_-]{1,128})")?.let {
            val enrollment = enrollments[it[1]]?.takeIf { e -> e.accountId == account.id } ?: throw ControlError(404, "not_found")
            return ok(enrollmentJson(enrollment))
        }
        match("POST /v1/promotions/redeem")?.let { return redeem(account, body) }
        match("GET /v1/promotions/me")?.let {
            return ok(obj("promotion" to (account.promotion?.let { code -> promotionJson(campaigns.getValue(code)) } ?: JsonNull.INSTANCE)))
        }
        match("(GET|POST) /v1/vlook(/begin|/poll|/check|/unlink)?")?.let { return vlook(account, it[2].removePrefix("/"), body) }
        match("POST /v1/tv-pairings/(lookup|approve)")?.let { return pairingByAccount(account, it[1], body) }
        if (!account.admin || account.status != "approved") throw ControlError(403, "forbidden")
        match("GET /v1/admin/requests")?.let {
            return ok(obj("accounts" to JsonArray().apply { accounts.values.filter { a -> a.status == "pending" }.forEach { a -> add(accountJson(a)) } }))
        }
        match("POST /v1/admin/accounts/([A-Za-z0-9_-]{1,128})/approve")?.let { return once(account, body) { approve(account, it[1], body) } }
        match("GET /v1/admin/accounts")?.let {
            return ok(obj("accounts" to JsonArray().apply { accounts.values.forEach { a -> add(obj("account" to accountJson(a), "revision" to a.revision)) } }))
        }
        match("GET /v1/admin/accounts/([A-Za-z0-9_-]{1,128})/devices")?.let { return ok(devicesJson(target(it[1]))) }
        match("POST /v1/admin/accounts/([A-Za-z0-9_-]{1,128})/commands")?.let { return once(account, body) { command(account, target(it[1]), body) } }
        match("POST /v1/admin/accounts/([A-Za-z0-9_-]{1,128})/devices/revoke")?.let { return once(account, body) { adminRevoke(account, target(it[1]), body) } }
        match("GET /v1/admin/nodes")?.let {
            return ok(obj("nodes" to JsonArray().apply {
                nodes.values.forEach { n -> add(nodeJson(n).apply { addProperty("last_ack_revision", n.lastAckRevision); addProperty("can_publish", canPublish(n)) }) }
            }))
        }
        match("POST /v1/admin/nodes")?.let { return once(account, body) { registerNode(account, body) } }
        match("POST /v1/admin/nodes/([A-Za-z0-9_-]{1,128})/status")?.let { return once(account, body) { nodeStatus(account, node(it[1]), body) } }
        match("GET /v1/admin/nodes/([A-Za-z0-9_-]{1,128})/country")?.let { return ok(countryJson(node(it[1]))) }
        match("POST /v1/admin/nodes/([A-Za-z0-9_-]{1,128})/country")?.let { return once(account, body) { nodeCountry(account, node(it[1]), body) } }
        match("GET /v1/admin/node-signing-key")?.let {
            return ok(obj("public_key" to hex(signingKey.public.encoded.takeLast(32).toByteArray()), "algorithm" to "Ed25519"))
        }
        match("GET /v1/admin/provisioning")?.let { return ok(obj("agent_origin" to origin)) }
        match("GET /v1/admin/promotions")?.let { return ok(obj("campaigns" to JsonArray().apply { campaigns.values.forEach { add(campaignJson(it)) } })) }
        match("POST /v1/admin/promotions")?.let { return createCampaign(account, body) }
        match("POST /v1/admin/promotions/deactivate")?.let {
            body.keys("code")
            val campaign = campaigns[body.str("code")] ?: throw ControlError(404, "not_found")
            campaign.active = false
            record(account, campaign.code, campaign.code, "promotion_deactivate")
            return Reply(204, null)
        }
        match("GET /v1/admin/promotions/stats")?.let {
            return ok(obj("campaigns" to JsonArray().apply {
                campaigns.values.forEach { c ->
                    add(obj("code" to c.code, "source" to c.source, "label" to c.label, "activations" to c.uses, "paid_orders" to 0L, "paid_minor" to 0L))
                }
            }))
        }
        match("POST /v1/admin/audit/query")?.let { return auditQuery(body) }
        throw ControlError(404, "not_found")
    }

    // ---- accounts and sessions ----

    private fun newAccount(email: String, password: CharArray): Account {
        val salt = bytes(16)
        return Account(opaqueId(), email.lowercase(Locale.ROOT), salt, pbkdf2(password, salt)).also { accounts[it.id] = it }
    }

    private fun register(body: JsonObject): Reply {
        body.keys("email", "password", optional = setOf("device_claim", "trial_code"))
        val email = body.str("email")
        val password = body.str("password")
        if (!email.matches(Regex("[^@\\s]{1,64}@[^@\\s]{1,189}\\.[^@\\s]{2,}")) || password.toByteArray().size !in 8..256) {
            throw ControlError(400, "invalid_request")
        }
        if (accounts.values.any { it.email == email.lowercase(Locale.ROOT) }) throw ControlError(409, "conflict")
        val claim = if (body.has("device_claim")) body.claim("device_claim") else null
        if (claim != null && claims[claim] != null) throw ControlError(409, "device_claim_conflict")
        val trial = if (body.has("trial_code")) {
            val campaign = liveCampaign(body.str("trial_code").uppercase(Locale.ROOT)) ?: throw ControlError(400, "trial_invalid")
            if (campaign.kind != "trial") throw ControlError(400, "trial_wrong_kind")
            if (claim == null) throw ControlError(400, "device_claim_unavailable")
            if (claim in trialClaims) throw ControlError(409, "trial_already_used")
            campaign
        } else null
        val account = newAccount(email, password.toCharArray())
        if (claim != null) claims[claim] = account.id
        if (trial != null) {
            trial.uses++
            trialClaims += claim!!
            account.promotion = trial.code
            account.status = "approved"
            account.expiresAt = now().plus(Duration.ofDays(5))
        }
        return Reply(201, accountJson(account))
    }

    private fun login(body: JsonObject): Reply {
        body.keys("email", "password")
        val account = accounts.values.firstOrNull { it.email == body.str("email").lowercase(Locale.ROOT) }
        val hash = pbkdf2(body.str("password").toCharArray(), account?.salt ?: ByteArray(16))
        if (account == null || !MessageDigest.isEqual(hash, account.hash)) throw ControlError(401, "unauthorized")
        if (account.status in setOf("rejected", "revoked")) throw ControlError(403, "forbidden")
        return ok(sessionJson(account).apply { remove("status") })
    }

    // A TV's paired session lasts 7 days (the client refuses a longer one), a signed-in one 30.
    private fun sessionJson(account: Account, lifetime: Duration = Duration.ofDays(30)): JsonObject {
        val token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes(32))
        val session = Session(account.id, now().plus(lifetime))
        sessions[token] = session
        return obj("status" to "ready", "token" to token, "expires_at" to session.expiresAt.toString(), "account" to accountJson(account))
    }

    private fun authenticate(bearer: String?): Account {
        val session = bearer?.let(sessions::get) ?: throw ControlError(401, "unauthorized")
        if (!session.expiresAt.isAfter(now())) {
            sessions.remove(bearer)
            throw ControlError(401, "unauthorized")
        }
        val account = accounts.getValue(session.accountId)
        if (account.status in setOf("rejected", "revoked")) throw ControlError(401, "unauthorized")
        return account
    }

    private fun claim(account: Account, claim: String) {
        val owner = claims[claim]
        if (owner != null && owner != account.id) throw ControlError(409, "device_claim_conflict")
        claims[claim] = account.id
    }

    private fun target(id: String) = accounts[id] ?: throw ControlError(404, "not_found")

    private fun active(account: Account) = account.status == "approved" && account.expiresAt?.isAfter(now()) != false

    private fun accountJson(account: Account) = obj(
        "id" to account.id, "email" to account.email, "admin" to account.admin, "status" to account.status,
        "device_limit" to account.deviceLimit, "expires_at" to (account.expiresAt?.toString() ?: JsonNull.INSTANCE),
    )

    // ---- devices ----

    private fun devicesJson(account: Account): JsonObject {
        val status = when {
            account.status == "pending" -> 0
            account.status != "approved" -> 3
            active(account) -> 1
            else -> 2
        }
        return obj(
            "Revision" to account.revision,
            "Entitlement" to obj("Status" to status, "DeviceLimit" to account.deviceLimit, "ExpiresAt" to (account.expiresAt?.toString() ?: JsonNull.INSTANCE)),
            "Slots" to JsonArray().apply {
                account.slots.forEach { add(obj("Used" to it.deviceId.isNotEmpty(), "DeviceID" to it.deviceId, "PublicKey" to it.publicKey)) }
            },
            "NextReplacementAt" to JsonNull.INSTANCE,
            "LastMutationAt" to (account.lastMutationAt?.toString() ?: JsonNull.INSTANCE),
        )
    }

    private fun deviceCommand(account: Account, body: JsonObject): Reply {
        val kind = body.str("kind")
        if (kind == "bind") body.keys("operation_id", "kind", "slot", "device_id", "public_key")
        else body.keys("operation_id", "kind", "slot", "device_id", "public_key", "expected_revision")
        val slot = body.int("slot").takeIf { it in 0..4 } ?: throw ControlError(400, "invalid_request")
        val deviceId = body.opaque("device_id")
        when (kind) {
            "bind" -> bind(account, slot, deviceId, body.key("public_key"))
            "revoke" -> {
                if (body.long("expected_revision") != account.revision) throw ControlError(409, "conflict")
                revokeSlot(account, slot, deviceId)
            }
            else -> throw ControlError(400, "invalid_request")
        }
        return ok(obj("Revision" to account.revision, "DeviceID" to deviceId))
    }

    private fun bind(account: Account, slot: Int, deviceId: String, publicKey: String) {
        if (!active(account)) throw ControlError(403, "forbidden")
        if (slot >= account.deviceLimit) throw ControlError(409, "device_limit_reached")
        val current = account.slots[slot]
        if (current == Slot(deviceId, publicKey)) return
        if (current.deviceId.isNotEmpty()) throw ControlError(409, "conflict")
        if (accounts.values.any { a -> a.slots.any { it.deviceId == deviceId || it.publicKey == publicKey } }) throw ControlError(409, "conflict")
        account.slots[slot] = Slot(deviceId, publicKey)
        mutated(account)
    }

    private fun revokeSlot(account: Account, slot: Int, deviceId: String) {
        val current = account.slots[slot]
        if (current.deviceId != deviceId) throw ControlError(404, "not_found")
        account.slots[slot] = Slot("", "")
        enrollments.values.filter { it.accountId == account.id && it.deviceId == deviceId }.forEach {
            it.status = "revoked"
            it.profile = null
            nodes[it.nodeId]?.peers?.remove(it.publicKey)
        }
        mutated(account)
    }

    private fun mutated(account: Account) {
        account.revision++
        account.lastMutationAt = now()
    }

    // ---- nodes and enrollments ----

    private fun available(node: Node) = node.status == "published" && node.lastAckAt != null && node.lastAckRevision == node.revision

    private fun canPublish(node: Node) = node.status in setOf("draft", "withdrawn") && node.lastAckAt != null && node.lastAckRevision == node.revision

    private fun node(id: String) = nodes[id] ?: throw ControlError(404, "not_found")

    private fun nodeJson(node: Node) = obj(
        "id" to node.id, "country" to node.country, "name" to node.name, "endpoint" to node.endpoint,
        "server_public_key" to node.serverPublicKey, "status" to node.status, "revision" to node.revision,
        "available" to available(node), "last_ack_at" to (node.lastAckAt?.toString() ?: JsonNull.INSTANCE),
    )

    private fun countryJson(node: Node) =
        obj("node_id" to node.id, "country" to node.country, "revision" to node.countryRevision, "node_revision" to node.revision)

    /** A node's agent acknowledges the revision it has applied (seeded nodes' agents do so at once, in here). */
    private fun ack(node: Node, revision: Long) {
        node.lastAckRevision = revision
        node.lastAckAt = now()
    }

    private fun agentNode(id: String, bearer: String?) =
        nodes[id]?.takeIf { it.agentToken != null && it.agentToken == bearer } ?: throw ControlError(401, "unauthorized")

    private fun agentAck(bearer: String?, body: JsonObject): Reply {
        body.keys("node_id", "revision")
        val node = agentNode(body.opaque("node_id"), bearer)
        if (body.long("revision") != node.revision) throw ControlError(409, "conflict")
        ack(node, node.revision)
        return Reply(204, null)
    }

    private fun registerNode(actor: Account, body: JsonObject): Reply {
        body.keys("operation_id", "id", "country", "name", "endpoint", "server_public_key", "subnet", "header_protection_key", "agent_token")
        val id = body.opaque("id")
        if (id in nodes) throw ControlError(409, "conflict")
        // A node set up over SSH (ManagedNodeManager) registers as "ZZ", unknown region, until the admin sets its country.
        val country = body.str("country").takeIf { it in Locale.getISOCountries() || it == "ZZ" } ?: throw ControlError(400, "invalid_request")
        val endpoint = body.str("endpoint").takeIf { it.matches(Regex("[0-9]{1,3}(\\.[0-9]{1,3}){3}:[0-9]{1,5}")) } ?: throw ControlError(400, "invalid_request")
        val subnet = body.str("subnet").takeIf { it.matches(Regex("(10|172|192)\\.[0-9]{1,3}\\.[0-9]{1,3}\\.0/24")) } ?: throw ControlError(400, "invalid_request")
        val node = Node(id, country, body.str("name"), endpoint, body.key("server_public_key"), subnet, body.key("header_protection_key"), body.str("agent_token"))
        nodes[id] = node
        record(actor, id, node.name, "node-register")
        return Reply(201, nodeJson(node))
    }

    private fun nodeStatus(actor: Account, node: Node, body: JsonObject): Reply {
        body.keys("operation_id", "status", "expected_revision")
        if (body.long("expected_revision") != node.revision) throw ControlError(409, "conflict")
        val status = body.str("status")
        val allowed = when (status) {
            "published" -> canPublish(node)
            "withdrawn" -> node.status == "published"
            "retired" -> node.status != "retired"
            else -> throw ControlError(400, "invalid_request")
        }
        if (!allowed) throw ControlError(409, "conflict")
        node.status = status
        node.revision++
        if (node.agentToken == null) ack(node, node.revision)
        record(actor, node.id, node.name, "node-$status")
        return ok(nodeJson(node))
    }

    private fun nodeCountry(actor: Account, node: Node, body: JsonObject): Reply {
        body.keys("operation_id", "expected_revision", "expected_country_revision", "country")
        if (body.long("expected_revision") != node.revision || body.long("expected_country_revision") != node.countryRevision) {
            throw ControlError(409, "conflict")
        }
        node.country = body.str("country").takeIf { it in Locale.getISOCountries() } ?: throw ControlError(400, "invalid_request")
        node.countryRevision++
        record(actor, node.id, node.name, "node-country")
        return ok(countryJson(node))
    }

    private fun enroll(account: Account, body: JsonObject): Reply {
        body.keys("operation_id", "node_id", "device_id")
        if (!active(account)) throw ControlError(403, "forbidden")
        val node = nodes[body.opaque("node_id")]?.takeIf(::available) ?: throw ControlError(404, "not_found")
        val deviceId = body.opaque("device_id")
        val slot = account.slots.firstOrNull { it.deviceId == deviceId } ?: throw ControlError(404, "not_found")
        val enrollment = Enrollment(opaqueId(), account.id, node.id, deviceId, slot.publicKey)
        enrollments[enrollment.id] = enrollment
        // The node's agent adds the peer a moment later; only then is the profile ready.
        agents.schedule({ synchronized(this) { if (enrollment.status == "pending") addPeer(node, enrollment) } }, enrollDelayMillis, TimeUnit.MILLISECONDS)
        return Reply(202, enrollmentJson(enrollment))
    }

    private fun addPeer(node: Node, enrollment: Enrollment) {
        val prefix = node.subnet.removeSuffix(".0/24")
        val address = node.peers.getOrPut(enrollment.publicKey) { "$prefix.${node.peers.size + 2}" }
        enrollment.status = "ready"
        enrollment.profile = obj(
            "protocol" to "amneziawg31", "endpoint" to node.endpoint, "server_public_key" to node.serverPublicKey,
            "device_public_key" to enrollment.publicKey, "address" to "$address/32",
            // The node's resolver: in the run's namespace, the resolver stand-in that the tunnel's DNS path probe asks.
            "dns" to JsonArray().apply { add(ResolverStandIn.ADDRESS) }, "allowed_ips" to JsonArray().apply { add("0.0.0.0/0") },
            "ipv6" to "block", "mtu" to 1372, "header_protection_key" to node.headerKey,
            "obfuscation" to JsonParser.parseString(OBFUSCATION), "expires_at" to now().plus(Duration.ofHours(12)).toString(),
        )
    }

    private fun enrollmentJson(enrollment: Enrollment) = obj("id" to enrollment.id, "status" to enrollment.status).apply {
        enrollment.profile?.let { add("profile", it) }
    }

    // ---- promotions ----

    private fun liveCampaign(code: String) =
        campaigns[code]?.takeIf { it.active && it.expiresAt?.isAfter(now()) != false && (it.maxUses == 0L || it.uses < it.maxUses) }

    private fun promotionJson(campaign: Campaign) = obj(
        "kind" to campaign.kind, "code" to campaign.code, "source" to campaign.source, "percent" to campaign.percent,
        "trial_days" to (if (campaign.kind == "trial") 5 else 0), "expires_at" to (campaign.expiresAt?.toString() ?: JsonNull.INSTANCE),
    )

    private fun campaignJson(campaign: Campaign) = obj(
        "code" to campaign.code, "source" to campaign.source, "label" to campaign.label,
        "benefit" to obj("kind" to campaign.kind).apply { if (campaign.kind == "discount") addProperty("percent", campaign.percent) },
        "created_at" to campaign.createdAt.toString(), "uses" to campaign.uses, "active" to campaign.active,
    ).apply {
        campaign.expiresAt?.let { addProperty("expires_at", it.toString()) }
        if (campaign.maxUses > 0) addProperty("max_uses", campaign.maxUses)
    }

    private fun redeem(account: Account, body: JsonObject): Reply {
        body.keys("code", "device_claim")
        claim(account, body.claim("device_claim"))
        val code = body.str("code").uppercase(Locale.ROOT)
        val campaign = campaigns[code]?.takeIf { it.active && it.expiresAt?.isAfter(now()) != false } ?: throw ControlError(404, "promotion_invalid")
        if (campaign.kind == "trial") throw ControlError(409, "trial_requires_registration")
        if (account.promotion == code) return ok(promotionJson(campaign))
        if (account.promotion != null) throw ControlError(409, "promotion_conflict")
        if (campaign.maxUses in 1..campaign.uses) throw ControlError(409, "promotion_unavailable")
        campaign.uses++
        account.promotion = code
        return ok(promotionJson(campaign))
    }

    private fun createCampaign(actor: Account, body: JsonObject): Reply {
        body.keys("code", "source", "label", "benefit", "max_uses", optional = setOf("expires_at"))
        val code = body.str("code").uppercase(Locale.ROOT)
        if (!code.matches(Regex("[A-Z0-9-]{3,32}")) || body.str("source") !in setOf("tiktok", "youtube", "telegram", "blogger", "other")) {
            throw ControlError(400, "invalid_request")
        }
        val benefit = body.get("benefit")?.takeIf(JsonElement::isJsonObject)?.asJsonObject ?: throw ControlError(400, "invalid_request")
        val kind = benefit.str("kind")
        val percent = if (kind == "discount") { benefit.keys("kind", "percent"); benefit.int("percent") } else { benefit.keys("kind"); 0 }
        if (kind !in setOf("trial", "discount") || (kind == "discount" && percent !in 1..99)) throw ControlError(400, "invalid_request")
        if (code in campaigns) throw ControlError(409, "conflict")
        val expiresAt = if (body.has("expires_at")) runCatching { Instant.parse(body.str("expires_at")) }.getOrNull() ?: throw ControlError(400, "invalid_request") else null
        val campaign = Campaign(code, body.str("source"), body.str("label"), kind, percent, body.long("max_uses"), expiresAt, now())
        campaigns[code] = campaign
        record(actor, code, code, "promotion_create")
        return Reply(201, campaignJson(campaign))
    }

    // ---- VLook ----

    private fun vlook(account: Account, action: String, body: JsonObject): Reply {
        val current = account.vlook
        if (current.state == "pending" && !current.expiresAt!!.isAfter(now())) account.vlook = VLook("expired", generation = current.generation, expiresAt = current.expiresAt)
        when (action) {
            "", "poll" -> body.keys()
            "begin" -> {
                body.keys()
                if (account.vlook.state == "linked") throw ControlError(409, "conflict")
                val code = (1..8).joinToString("") { "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"[random.nextInt(32)].toString() }
                account.vlook = VLook("pending", generation = opaqueId(), code = code, expiresAt = now().plus(Duration.ofMinutes(10)))
                return ok(vlookJson(account.vlook, withCode = true))
            }
            "check" -> {
                body.keys()
                if (account.vlook.state != "linked") throw ControlError(409, "vlook_not_linked")
                account.vlook = VLook("linked", account.vlook.username, account.vlook.generation, eligible = account.promotion == null)
            }
            "unlink" -> {
                body.keys("generation")
                // Unlinks a linked account, or cancels a pending request (the app's "Cancel request").
                if (account.vlook.state !in setOf("linked", "pending")) throw ControlError(409, "vlook_not_linked")
                if (body.str("generation") != account.vlook.generation) throw ControlError(409, "conflict")
                account.vlook = VLook()
                record(account, account.id, account.email, "vlook_unlink")
            }
        }
        return ok(vlookJson(account.vlook, withCode = false))
    }

    private fun vlookJson(v: VLook, withCode: Boolean) = obj(
        "state" to v.state, "username" to v.username, "generation" to v.generation, "code" to if (withCode) v.code else "",
        "expires_at" to (v.expiresAt?.toString() ?: JsonNull.INSTANCE), "eligible" to (v.eligible ?: JsonNull.INSTANCE),
        "price_minor" to 9900L, "devices" to 1, "days" to 30, "currency" to "RUB",
    )

    /** What the VLook bot sends when a person gives it the code shown in the app. */
    private fun vlookConfirm(body: JsonObject): Reply {
        body.keys("code", "username")
        val account = accounts.values.firstOrNull {
            it.vlook.state == "pending" && it.vlook.code == body.str("code") && it.vlook.expiresAt!!.isAfter(now())
        } ?: throw ControlError(404, "not_found")
        account.vlook = VLook("linked", body.str("username"), account.vlook.generation, eligible = account.promotion == null)
        return Reply(204, null)
    }

    // ---- TV pairing ----

    private fun createPairing(body: JsonObject): Reply {
        body.keys("create_id", "poll_secret", "device_id", "public_key", "device_name", "account_id_hint")
        val createId = body.opaque("create_id")
        pairingsByCreate[createId]?.let { return Reply(201, invitationJson(pairings.getValue(it))) }
        val secret = body.str("poll_secret").takeIf { it.matches(Regex("[A-Za-z0-9_-]{43}")) } ?: throw ControlError(400, "invalid_request")
        val name = body.str("device_name").takeIf { it.isNotBlank() && it.length <= 64 } ?: throw ControlError(400, "invalid_request")
        val code = (1..8).joinToString("") { random.nextInt(10).toString() }
        val pairing = Pairing(opaqueId(), secret, body.opaque("device_id"), body.key("public_key"), name, code, now().plus(Duration.ofMinutes(10)))
        pairings[pairing.id] = pairing
        pairingsByCreate[createId] = pairing.id
        return Reply(201, invitationJson(pairing))
    }

    private fun invitationJson(p: Pairing) = obj("request_id" to p.id, "display_code" to p.displayCode, "expires_at" to p.expiresAt.toString())

    private fun livePairing(body: JsonObject): Pairing {
        body.keys("request_id")
        val pairing = pairings[body.opaque("request_id")] ?: throw ControlError(404, "not_found")
        if (pairing.status == "cancelled") throw ControlError(410, "pairing_cancelled")
        if (pairing.status == "pending" && !pairing.expiresAt.isAfter(now())) throw ControlError(410, "pairing_expired")
        return pairing
    }

    private fun pairingByAccount(account: Account, action: String, body: JsonObject): Reply {
        val expected = if (action == "approve") body.remove("expected_revision") to body.remove("slot") else null
        val pairing = livePairing(body)
        if (pairing.accountId != null && pairing.accountId != account.id) throw ControlError(404, "not_found")
        if (action == "lookup") {
            return ok(invitationJson(pairing).apply {
                addProperty("device_name", pairing.deviceName)
                addProperty("device_id", pairing.deviceId)
                addProperty("public_key", pairing.publicKey)
                addProperty("status", if (pairing.status == "pending") "pending" else "approved")
                add("devices", devicesJson(account))
            })
        }
        val revision = expected?.first?.asJsonPrimitiveOrNull()?.asLong ?: throw ControlError(400, "invalid_request")
        val slot = expected.second?.asJsonPrimitiveOrNull()?.asInt?.takeIf { it in 0..4 } ?: throw ControlError(400, "invalid_request")
        if (pairing.status != "pending") throw ControlError(409, "conflict")
        if (revision != account.revision) throw ControlError(409, "conflict")
        bind(account, slot, pairing.deviceId, pairing.publicKey)
        pairing.status = "approved"
        pairing.accountId = account.id
        return ok(obj("status" to "approved"))
    }

    private fun pairingBySecret(action: String, bearer: String?, body: JsonObject): Reply {
        val pairing = livePairing(body)
        if (bearer == null || !MessageDigest.isEqual(bearer.toByteArray(), pairing.pollSecret.toByteArray())) throw ControlError(401, "unauthorized")
        when (action) {
            "poll" -> return when (pairing.status) {
                "pending" -> ok(obj("status" to "pending"))
                "acknowledged" -> ok(obj("status" to "acknowledged"))
                else -> {
                    val session = sessionJson(accounts.getValue(pairing.accountId!!), Duration.ofDays(7))
                    pairing.token?.let(sessions::remove)
                    pairing.token = session["token"].asString
                    pairing.status = "ready"
                    ok(session)
                }
            }
            "ack" -> {
                if (pairing.status != "ready" && pairing.status != "acknowledged") throw ControlError(409, "conflict")
                pairing.status = "acknowledged"
            }
            else -> {
                if (pairing.status == "acknowledged") throw ControlError(409, "pairing_acknowledged")
                pairing.status = "cancelled"
                pairing.token?.let(sessions::remove)
            }
        }
        return Reply(204, null)
    }

    // ---- administration ----

    private fun approve(actor: Account, id: String, body: JsonObject): Reply {
        body.keys("operation_id", "devices", "days", "lifetime")
        val account = target(id)
        if (account.status != "pending") throw ControlError(409, "conflict")
        grant(account, body)
        record(actor, account.id, account.email, "approve")
        return ok(accountJson(account))
    }

    private fun grant(account: Account, body: JsonObject) {
        val devices = body.int("devices").takeIf { it in 1..5 } ?: throw ControlError(400, "invalid_request")
        if (account.slots.withIndex().any { (index, slot) -> index >= devices && slot.deviceId.isNotEmpty() }) throw ControlError(409, "conflict")
        account.status = "approved"
        account.deviceLimit = devices
        account.expiresAt = expiry(body, now())
        account.revision++
    }

    private fun expiry(body: JsonObject, from: Instant): Instant? = if (body.bool("lifetime")) null else {
        val days = body.int("days").takeIf { it in setOf(14, 30, 90, 180) } ?: throw ControlError(400, "invalid_request")
        from.plus(Duration.ofDays(days.toLong()))
    }

    private fun command(actor: Account, account: Account, body: JsonObject): Reply {
        body.keys("operation_id", "expected_revision", "kind", "devices", "days", "lifetime", "admin")
        if (body.long("expected_revision") != account.revision) throw ControlError(409, "conflict")
        val kind = body.str("kind")
        when (kind) {
            "extend" -> {
                account.expiresAt = account.expiresAt?.let { expiry(body, maxOf(it, now())) }
                account.revision++
            }
            "limit" -> {
                val devices = body.int("devices").takeIf { it in 1..5 } ?: throw ControlError(400, "invalid_request")
                if (account.slots.withIndex().any { (index, slot) -> index >= devices && slot.deviceId.isNotEmpty() }) throw ControlError(409, "conflict")
                account.deviceLimit = devices
                account.revision++
            }
            "block" -> {
                if (account.id == actor.id) throw ControlError(403, "forbidden")
                account.status = "revoked"
                sessions.values.removeIf { it.accountId == account.id }
                account.revision++
            }
            "grant" -> grant(account, body)
            "role" -> {
                if (account.id == actor.id && !body.bool("admin")) {
                    if (accounts.values.count { it.admin && it.status == "approved" } < 2) throw ControlError(409, "conflict")
                }
                account.admin = body.bool("admin")
                account.revision++
            }
            else -> throw ControlError(400, "invalid_request")
        }
        record(actor, account.id, account.email, kind)
        return ok(obj("account" to accountJson(account), "revision" to account.revision))
    }

    private fun adminRevoke(actor: Account, account: Account, body: JsonObject): Reply {
        body.keys("operation_id", "expected_revision", "slot", "device_id")
        if (body.long("expected_revision") != account.revision) throw ControlError(409, "conflict")
        revokeSlot(account, body.int("slot").takeIf { it in 0..4 } ?: throw ControlError(400, "invalid_request"), body.opaque("device_id"))
        record(actor, account.id, account.email, "device_revoke")
        return ok(obj("account" to accountJson(account), "revision" to account.revision))
    }

    private fun record(actor: Account, target: String, label: String, action: String) {
        audit += AuditEvent("ev${audit.size + 1}", actor, target, label, action, now())
    }

    private fun auditQuery(body: JsonObject): Reply {
        body.keys("cursor", "limit")
        val limit = body.int("limit").takeIf { it in 1..100 } ?: throw ControlError(400, "invalid_request")
        val cursor = body.str("cursor")
        // Newest first; the cursor names the last event the previous page held.
        val newest = audit.asReversed()
        val start = if (cursor.isEmpty()) 0 else newest.indexOfFirst { it.id == cursor }.takeIf { it >= 0 }?.plus(1) ?: throw ControlError(400, "invalid_request")
        val page = newest.drop(start).take(limit)
        val next = if (start + page.size < newest.size) page.last().id else ""
        return ok(obj("events" to JsonArray().apply {
            page.forEach {
                add(obj("id" to it.id, "actor_id" to it.actor.id, "target_id" to it.target, "action" to it.action, "at" to it.at.toString(),
                    "actor_label" to it.actor.email, "target_label" to it.targetLabel))
            }
        }, "next_cursor" to next))
    }

    /** A repeated operation id of one account gets the first answer again instead of acting twice. */
    private fun once(account: Account, body: JsonObject, work: () -> Reply): Reply {
        val key = account.id + "/" + body.opaque("operation_id")
        operations[key]?.let { return it }
        return work().also { operations[key] = it }
    }

    // ---- helpers ----

    private fun ok(json: JsonObject) = Reply(200, json)

    private fun bytes(size: Int) = ByteArray(size).also(random::nextBytes)

    private fun opaqueId() = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes(16))

    private fun x25519Public(): String = hex(KeyPairGenerator.getInstance("X25519").generateKeyPair().public.encoded.takeLast(32).toByteArray())

    private fun pbkdf2(password: CharArray, salt: ByteArray): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(PBEKeySpec(password, salt, 60_000, 256)).encoded.also { password.fill('\u0000') }

    companion object {
        const val OBFUSCATION =
            """{"s1":16,"s2":16,"s3":16,"s4":16,"h1":1,"h2":2,"h3":3,"h4":4,"random_trailers":true,"jc":5,"jmin":10,"jmax":50,"content_padding_addition":"10-100","rekey_after_time":"100-120","rekey_timeout":"3-7","reject_after_time":"150-180","keepalive_timeout":"5-15","max_handshake_attempts":"15-20","disable_cookies":false}"""

        fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

        fun obj(vararg pairs: Pair<String, Any>) = JsonObject().apply {
            for ((key, value) in pairs) when (value) {
                is JsonElement -> add(key, value)
                is String -> addProperty(key, value)
                is Boolean -> addProperty(key, value)
                is Number -> addProperty(key, value)
                else -> error("no JSON for $value")
            }
        }

        private fun parse(text: String): JsonObject = try {
            JsonReader(StringReader(text)).use { reader ->
                reader.setStrictness(Strictness.STRICT)
                JsonParser.parseReader(reader).takeIf { it.isJsonObject && reader.peek() == com.google.gson.stream.JsonToken.END_DOCUMENT }!!.asJsonObject
            }
        } catch (_: Exception) {
            throw ControlError(400, "invalid_request")
        }

        private fun JsonElement.asJsonPrimitiveOrNull() = takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asJsonPrimitive

        private fun JsonObject.keys(vararg required: String, optional: Set<String> = emptySet()) {
            if (!keySet().containsAll(required.toSet()) || !(keySet() - required.toSet()).all { it in optional }) throw ControlError(400, "invalid_request")
        }

        private fun JsonObject.str(key: String): String =
            get(key)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString?.takeIf { it.length <= 4096 } ?: throw ControlError(400, "invalid_request")

        private fun JsonObject.long(key: String): Long =
            get(key)?.asJsonPrimitiveOrNull()?.asString?.toLongOrNull()?.takeIf { it >= 0 } ?: throw ControlError(400, "invalid_request")

        private fun JsonObject.int(key: String): Int = long(key).takeIf { it <= Int.MAX_VALUE }?.toInt() ?: throw ControlError(400, "invalid_request")

        private fun JsonObject.bool(key: String): Boolean =
            get(key)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }?.asBoolean ?: throw ControlError(400, "invalid_request")

        private fun JsonObject.opaque(key: String) = str(key).takeIf { it.matches(Regex("[A-Za-z0-9_-]{1,128}")) } ?: throw ControlError(400, "invalid_request")

        private fun JsonObject.key(key: String) = str(key).takeIf { it.matches(Regex("[0-9a-f]{64}")) && it.any { c -> c != '0' } } ?: throw ControlError(400, "invalid_request")

        private fun JsonObject.claim(key: String) = str(key).takeIf { it.matches(Regex("[0-9a-f]{64}")) } ?: throw ControlError(400, "invalid_request")
    }
}
