/*
 * Implements the service API over HTTPS for device linking ("vlook"), registration and login. Each
 * public method checks its inputs, sends a request through the shared call and credentials
 * helpers, and then checks the JSON reply strictly. A reply is turned into a result object only if
 * it passes every check, and otherwise bad() is called. Request bodies and password arrays are
 * zeroed once they are used or rejected. The other groups of calls follow, each under its own
 * section comment, and the transport core that every call goes through comes last.
 */
package app.welberia.client.service.api

import app.welberia.client.service.pairing.isValidTVDeviceName
import com.google.common.net.InternetDomainName
import com.google.gson.JsonObject
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URI
import java.net.URL
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.HttpsURLConnection
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Strict HTTPS implementation for real service deployments. The primary constructor takes the
 * origin with an optional opener and an optional transport, and a caller supplies at most one of
 * them; a transport, when given, carries every request in place of the opener.
 */
class HttpsServiceApi(
    origin: String,
    connectionOpener: ((URL) -> HttpURLConnection)? = null,
    transport: ServiceTransport? = null,
) : ServiceApi {
    private val origin = validateServiceOrigin(origin)
    private val placeholderHosts = setOf(
        "service.example",
        "fake.example",
        "test.example",
    )
    /**
     * Parsed once in the constructor, so an unusable base URL fails when the object is built
     * rather than on the first request.
     */
    private val baseUri = origin.toHttpsBaseUri()

    // Without a custom opener, connections go direct and bypass any configured proxy.
    private val connectionOpener: (URL) -> HttpURLConnection = connectionOpener
        ?: { url ->
            url.openConnection(Proxy.NO_PROXY).apply {
                check(this is HttpsURLConnection)
                useCaches = false
                connectTimeout = 10_000
                readTimeout = 15_000
            } as HttpURLConnection
        }
    private val wire: ServiceTransport = transport ?: ServiceTransport(::httpsRequest)

    override suspend fun vlook(
        token: String,
        action: String,
        generation: String
    ): ServiceVLook {
        // An empty action reads the current state with GET, and the other actions are POSTs to
        // /v1/vlook/<action>.
        if (action !in setOf("", "begin", "poll", "check", "unlink"))
            throw ServiceException("invalid_request")
        // Only unlink sends a generation, so the value is checked only for that action.
        if (action == "unlink" && !generation.matches(Regex("[A-Za-z0-9_-]{1,128}")))
            throw ServiceException("invalid_request")
        // GET sends no body, unlink sends {"generation": ...}, and begin, poll and check send an
        // empty JSON object.
        val body = when {
            action.isEmpty() -> null
            action == "unlink" -> JsonObject().apply {
                addProperty("generation", generation)
            }.toString().toByteArray()
            else -> "{}".toByteArray()
        }
        try {
            val json = call(
                if (action.isEmpty()) "GET" else "POST",
                "/v1/vlook" + if (action.isEmpty()) "" else "/$action",
                token,
                body,
                setOf(200)
            )
            // The key set is checked with exact before any field is read.
            json.exact(
                setOf(
                    "state", "username", "generation", "code", "expires_at", "eligible",
                    "price_minor", "devices", "days", "currency"
                )
            )
            val state = json.str("state", 1, 16)
            val vlookUsername = json.str("username", 0, 255)
            val vlookGeneration = json.str("generation", 0, 128)
            val vlookCode = json.str("code", 0, 8)
            val vlookExpiresAt = json.nullableGoTime("expires_at")
            val eligible = if (json.req("eligible").isJsonNull) null else json.bool("eligible")
            // The offer terms are fixed, so any reply whose price_minor is not 9900, devices is
            // not 1, days is not 30 or currency is not RUB is refused.
            if (state !in setOf("unlinked", "pending", "expired", "linked") ||
                json.long("price_minor") != 9900L || json.integer("devices") != 1 ||
                json.integer("days") != 30 || json.str("currency", 3, 3) != "RUB"
            ) {
                bad()
            }
            if (vlookGeneration.isNotEmpty() && !vlookGeneration.matches(
                    Regex("[A-Za-z0-9_-]{1,128}")
                )
            ) bad()
            // A code may appear only in a begin reply whose state is pending, and it must be eight
            // characters from A-Z and 2-7.
            if (vlookCode.isNotEmpty() && (action != "begin" || state != "pending" ||
                        !vlookCode.matches(Regex("[A-Z2-7]{8}")))
            ) bad()
            // The fields must agree with the state. Unlinked carries nothing. Linked needs a
            // generation and a username but no expiry. Pending and expired need a generation and
            // an expiry, with no username and no eligible value.
            if (state == "unlinked" && (vlookGeneration.isNotEmpty() || vlookUsername.isNotEmpty() ||
                        vlookExpiresAt != null || eligible != null) ||
                state == "linked" && (vlookGeneration.isEmpty() || vlookUsername.isEmpty() ||
                        vlookExpiresAt != null) ||
                state in setOf("pending", "expired") && (vlookGeneration.isEmpty() ||
                        vlookUsername.isNotEmpty() || vlookExpiresAt == null || eligible != null)
            ) bad()
            return ServiceVLook(
                state = state,
                username = vlookUsername,
                generation = vlookGeneration,
                code = vlookCode,
                expiresAt = vlookExpiresAt,
                eligible = eligible
            )
        } finally {
            // This runs on both success and failure, so the sent bytes are zeroed either way. GET
            // has no body to clear.
            body?.fill(0)
        }
    }

    override suspend fun register(email: String, password: CharArray): ServiceAccount =
        parseAccount(credentials("/v1/auth/register", email, password, 201))

    override suspend fun registerWithClaim(
        email: String,
        password: CharArray,
        claim: String
    ): ServiceAccount {
        // The claim must be exactly 64 lowercase hex characters. The password is zeroed before the
        // throw because no request is made.
        if (!claim.matches(Regex("[0-9a-f]{64}"))) {
            password.fill('\u0000')
            throw ServiceException("device_claim_unavailable")
        }
        try {
            return parseAccount(credentials("/v1/auth/register", email, password, 201, claim))
        } catch (e: ServiceException) {
            // An older server rejects the claim field as an invalid request.
            if (e.code == "invalid_request") throw ServiceException("registration_requires_update")
            throw e
        }
    }

    override suspend fun registerWithClaim(
        email: String,
        password: CharArray,
        claim: String,
        trialCode: String?
    ): ServiceAccount {
        // A null trial code falls back to the overload above, which includes its invalid_request
        // mapping.
        if (trialCode == null) return registerWithClaim(email, password, claim)
        if (!claim.matches(Regex("[0-9a-f]{64}"))) {
            password.fill('\u0000')
            throw ServiceException("device_claim_unavailable")
        }
        // A trial code must be 3 to 32 letters, digits or hyphens, so "ABC-123" is accepted and
        // "AB" is not.
        if (!trialCode.matches(Regex("[A-Za-z0-9-]{3,32}"))) {
            password.fill('\u0000')
            throw ServiceException("trial_invalid")
        }
        return parseAccount(
            credentials("/v1/auth/register", email, password, 201, claim, trialCode)
        )
    }

    override suspend fun login(email: String, password: CharArray): ServiceSession {
        val json = credentials("/v1/auth/login", email, password, 200)
        json.exact(setOf("token", "expires_at", "account"))
        // The token must be exactly 43 characters long and must also pass isCanonicalToken.
        val token = json.str("token", 43, 43)
        if (!isCanonicalToken(token)) bad()
        return ServiceSession(
            token = token,
            expiresAt = json.str("expires_at", 20, 40).instant(),
            account = parseAccount(json.obj("account"))
        )
    }

    /*
     * Sends credential, device-claim and promotion requests through call, and accepts only replies
     * whose JSON keys and values fall within narrow rules. Inputs are checked locally before anything
     * is sent. Each request body and password array is zero-filled in a finally block, whether the
     * call returns or throws. promotion checks one promotion object and is shared by redeemPromotion
     * and myPromotion, while campaigns checks each admin campaign entry inline.
     */
    // The password and the encoded body are wiped as soon as they are no longer needed.
    private suspend fun credentials(path: String, email: String, password: CharArray, successStatus: Int, claim: String? = null, trialCode: String? = null): JsonObject {
        // Rejects an email that is blank, longer than 254 characters or holds any character below
        // a space, and a password that is empty, longer than 256 characters or fails
        // validPasswordBytes.
        if (email.isBlank() || email.length > 254 || email.any { it < ' ' } || password.isEmpty() || password.size > 256 || !password.validPasswordBytes()) {
            // The password is wiped before throwing, so a rejected password is still cleared.
            password.fill('\u0000'); throw ServiceException("invalid_credentials")
        }
        // The finally block clears the password even when credentialJson throws.
        val body = try { credentialJson(email, password, claim, trialCode) } finally { password.fill('\u0000') }
        // A body over 8192 bytes is wiped and refused before it is sent.
        if (body.size > MAX_REQUEST_BYTES) { body.fill(0); throw ServiceException("invalid_credentials") }
        return try { call("POST", path, null, body, setOf(successStatus)) } finally { body.fill(0) }
    }
    private fun promotion(json: JsonObject): ServicePromotion {
        json.exact(setOf("kind", "code", "source", "percent", "trial_days", "expires_at"))
        val kind = json.str("kind", 5, 8); val code = json.str("code", 3, 32); val source = json.str("source", 1, 16)
        val percent = json.long("percent"); val rawTrialDays = json.long("trial_days"); if (percent > 99 || rawTrialDays > 5) bad()
        val discount = percent.toInt(); val trialDays = rawTrialDays.toInt()
        // Only two combinations pass: trial with percent 0 and trial_days 5, or discount with
        // percent 1..99 and trial_days 0. For example, discount with percent 20 and trial_days 0
        // passes, but the same with trial_days 5 fails.
        if (!validPromo(code, source) || (kind != "trial" || discount != 0 || trialDays != 5) && (kind != "discount" || discount !in 1..99 || trialDays != 0)) bad()
        // exact requires the expires_at key, but a JSON null is allowed and maps to null.
        val expires = if (json["expires_at"].isJsonNull) null else json.str("expires_at", 20, 40).instant()
        return ServicePromotion(kind, code, source, discount, trialDays, expires)
    }
    /**
     * The code must be uppercase here, although redeemPromotion accepts lowercase letters in the
     * code it sends.
     */
    private fun validPromo(code: String, source: String) = Regex("[A-Z0-9-]{3,32}").matches(code) && source in setOf("tiktok", "youtube", "telegram", "blogger", "other")
    override suspend fun bindDeviceClaim(token: String, claim: String) {
        // The claim must be exactly 64 lowercase hex characters.
        if (!Regex("[0-9a-f]{64}").matches(claim)) throw ServiceException("invalid_request")
        val body = "{\"claim\":${quote(claim)}}".toByteArray(Charsets.UTF_8)
        try { call("POST", "/v1/device-claims", token, body, setOf(204)) } finally { body.fill(0) }
    }
    override suspend fun redeemPromotion(token: String, code: String, claim: String): ServicePromotion {
        if (!Regex("[A-Za-z0-9-]{3,32}").matches(code) || !Regex("[0-9a-f]{64}").matches(claim)) throw ServiceException("invalid_request")
        val body = "{\"code\":${quote(code)},\"device_claim\":${quote(claim)}}".toByteArray(Charsets.UTF_8)
        return try { promotion(call("POST", "/v1/promotions/redeem", token, body, setOf(200))) } finally { body.fill(0) }
    }
    override suspend fun myPromotion(token: String): ServicePromotion? {
        val response = call("GET", "/v1/promotions/me", token, null, setOf(200)); response.exact(setOf("promotion"))
        // A null promotion value means none is held.
        return if (response["promotion"].isJsonNull) null else promotion(response.obj("promotion"))
    }
    override suspend fun campaigns(token: String): List<ServiceCampaign> {
        val response = call("GET", "/v1/admin/promotions", token, null, setOf(200)); response.exact(setOf("campaigns"))
        val array = response.arr("campaigns"); val result = ArrayList<ServiceCampaign>(array.size())
        for (index in 0 until array.size()) {
            val item = asObject(array[index]); val required = setOf("code", "source", "label", "benefit", "created_at", "uses", "active")
            // All seven required keys must be present, and expires_at and max_uses are the only
            // extra keys allowed.
            if (!item.keySet().containsAll(required) || !(item.keySet() - required).all { it == "expires_at" || it == "max_uses" }) bad()
            val code = item.str("code", 3, 32); val source = item.str("source", 1, 16); if (!validPromo(code, source)) bad()
            // The timestamps are parsed only to validate them, and the parsed values are
            // discarded.
            item.str("created_at", 20, 40).instant(); if (item.has("expires_at")) item.str("expires_at", 20, 40).instant()
            // The benefit keys must be exactly {kind} or {kind, percent}. A missing percent counts
            // as 0.
            val benefit = item.obj("benefit"); if (benefit.keySet() !in listOf(setOf("kind"), setOf("kind", "percent"))) bad()
            val kind = benefit.str("kind", 5, 8); val percent = if (benefit.has("percent")) benefit.long("percent") else 0L; if (percent > 99) bad()
            val discount = percent.toInt(); if ((kind != "trial" || discount != 0) && (kind != "discount" || discount !in 1..99)) bad()
            // A missing max_uses is stored as 0.
            result += ServiceCampaign(code, source, item.str("label", 0, 120), kind, discount, item.long("uses"), if (item.has("max_uses")) item.long("max_uses") else 0L, item.bool("active"))
        }
        // A repeated code anywhere rejects the whole list.
        if (result.map { it.code }.toSet().size != result.size) bad(); return result
    }

    /*
     * Wraps an HTTPS service: each method sends one request through call with a method, path, bearer
     * token, optional body and the status codes it accepts, then checks the JSON reply strictly.
     * Replies must have exactly the expected keys and bounded values, or bad() is called. Request
     * bodies are built as JSON text, turned into bytes and zeroed in a finally block after the call
     * returns or throws.
     */

    override suspend fun promotionStats(token: String): List<ServicePromotionStats> {
        val root = call("GET", "/v1/admin/promotions/stats", token, null, setOf(200))
        root.exact(setOf("campaigns"))
        val items = root.arr("campaigns")
        return List(items.size()) {
            val obj = asObject(items[it])
            obj.exact(setOf("code", "source", "label", "activations", "paid_orders", "paid_minor"))
            val code = obj.str("code", 3, 32)
            val source = obj.str("source", 1, 16)
            // The code and source fields are already length-bounded; validPromo must also accept
            // the pair, or the whole list fails.
            if (!validPromo(code, source)) bad()
            ServicePromotionStats(
                code, source, obj.str("label", 0, 120), obj.long("activations"),
                obj.long("paid_orders"), obj.long("paid_minor"),
            )
        }
    }

    override suspend fun createCampaign(
        token: String,
        code: String,
        source: String,
        label: String,
        kind: String,
        percent: Int,
        maxUses: Int,
        expiresAt: String?,
    ) {
        // Inputs are checked before any request is sent; for example, a "trial" with percent 5, a
        // "discount" with percent 100 and any other kind all throw invalid_request.
        if (
            !Regex("[A-Za-z0-9-]{3,32}").matches(code) ||
            source !in setOf("tiktok", "youtube", "telegram", "blogger", "other") ||
            label.length > 120 ||
            label.any(Char::isISOControl) ||
            maxUses !in 0..1_000_000 ||
            when (kind) {
                "trial" -> percent != 0
                "discount" -> percent !in 1..99
                else -> true
            }
        ) throw ServiceException("invalid_request")
        // Only "trial" and "discount" get past the check above, so else always builds a discount.
        val benefit = when (kind) {
            "trial" -> """{"kind":"trial"}"""
            else -> """{"kind":"discount","percent":$percent}"""
        }
        // The date is parsed only to check it; the raw string is sent unchanged.
        expiresAt?.let { raw -> runCatching { raw.instant() }.getOrElse { throw ServiceException("invalid_request") } }
        // The expires_at field is left out when expiresAt is null.
        val body = """{"code":${quote(code)},"source":${quote(source)},"label":${quote(label)},"benefit":$benefit,"max_uses":$maxUses${expiresAt?.let { ",\"expires_at\":${quote(it)}" }.orEmpty()}}""".toByteArray()
        try {
            call("POST", "/v1/admin/promotions", token, body, setOf(200, 201))
        } finally {
            // Zeroing clears only this byte array, not the String it was built from.
            body.fill(0)
        }
    }

    override suspend fun deactivateCampaign(token: String, code: String) {
        // Only upper-case letters, digits and hyphens, 3 to 32 characters, pass here.
        if (!Regex("[A-Z0-9-]{3,32}").matches(code)) throw ServiceException("invalid_request")
        val body = """{"code":${quote(code)}}""".toByteArray()
        try {
            call("POST", "/v1/admin/promotions/deactivate", token, body, setOf(200, 204))
        } finally {
            body.fill(0)
        }
    }

    override suspend fun me(token: String): ServiceAccount = parseAccount(call("GET", "/v1/me", token, null, setOf(200)))

    override suspend fun logout(token: String) {
        call("POST", "/v1/auth/logout", token, null, setOf(204))
    }

    override suspend fun nodes(token: String): List<ServiceNode> {
        val root = call("GET", "/v1/nodes", token, null, setOf(200))
        root.exact(setOf("nodes"))
        val items = root.arr("nodes")
        return uniqueNodes(items.map { parseNode(it) })
    }

    override suspend fun nodeSigningKey(token: String): String {
        val root = call("GET", "/v1/admin/node-signing-key", token, null, setOf(200))
        root.exact(setOf("public_key", "algorithm"))
        val key = root.str("public_key", 64, 64)
        // The key must be exactly 64 lower-case hex characters.
        if (root.str("algorithm", 7, 7) != "Ed25519" || !key.matches(Regex("[0-9a-f]{64}")) || key.all { it == '0' }) bad()
        return key
    }

    override suspend fun adminProvisioning(token: String): ServiceAdminProvisioning {
        val root = call("GET", "/v1/admin/provisioning", token, null, setOf(200))
        root.exact(setOf("agent_origin"))
        val value = root.str("agent_origin", 1, 512)
        // validateServiceOrigin must return the same string; a throw or any changed result calls
        // bad().
        if (runCatching { validateServiceOrigin(value) }.getOrNull() != value) bad()
        return ServiceAdminProvisioning(value)
    }

    /*
     * Implements the admin node operations of ServiceApi on top of a shared call helper: registering a
     * node, listing nodes, and reading or changing a node's country. Each method checks its arguments
     * locally, builds its JSON body by hand with quote(), and sends it through call with the set of
     * accepted status codes. The reply is parsed with exact-key checks and then compared with what was
     * sent, and any mismatch goes to bad(). Request bodies are kept as byte arrays so that finally can
     * zero them after the call.
     */

    override suspend fun registerNode(token: String, registration: ServiceNodeRegistration): ServiceNode {
        validOpaqueId(registration.operationId)
        validOpaqueId(registration.id)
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
            !isCanonicalToken(registration.agentToken) || !registration.subnet.validManagedSubnet()
        ) throw ServiceException("invalid_request")
        val body = (
            "{\"operation_id\":${quote(registration.operationId)},\"id\":${quote(registration.id)}," +
            "\"country\":${quote(registration.country)},\"name\":${quote(registration.name)}," +
            "\"endpoint\":${quote(registration.endpoint)},\"server_public_key\":${quote(registration.serverPublicKey)}," +
            "\"subnet\":${quote(registration.subnet)}," +
            "\"header_protection_key\":${quote(registration.headerProtectionKey)}," +
            "\"agent_token\":${quote(registration.agentToken)}}"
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
        val root = call("GET", "/v1/admin/nodes", token, null, setOf(200))
        // The reply object may hold only the nodes key.
        root.exact(setOf("nodes"))
        val arr = root.arr("nodes")
        val nodes = (0 until arr.size()).map { index ->
            val item = asObject(arr[index])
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

    private fun parseCountry(json: JsonObject, nodeId: String): ServiceNodeCountry {
        json.exact(setOf("node_id", "country", "revision", "node_revision"))
        return ServiceNodeCountry(json.str("node_id", 1, 128), json.str("country", 2, 2), json.long("revision"), json.long("node_revision")).also {
            // The reply must name the requested node and carry a positive node revision.
            if (it.nodeId != nodeId || !Regex("[A-Z]{2}").matches(it.country) || it.nodeRevision <= 0L) bad()
        }
    }

    override suspend fun nodeCountry(token: String, nodeId: String): ServiceNodeCountry {
        validOpaqueId(nodeId)
        return parseCountry(
            call(
                "GET",
                "/v1/admin/nodes/${encodePath(nodeId)}/country",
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
        validOpaqueId(nodeId)
        validOpaqueId(operationId)
        // A country revision of 0 is allowed, but the node revision must be at least 1. The
        // country must appear in Locale's ISO list.
        if (expectedRevision <= 0L ||
            expectedCountryRevision < 0L ||
            country !in Locale.getISOCountries()
        ) throw ServiceException("invalid_request")
        val body = (
            "{\"operation_id\":${quote(operationId)},\"expected_revision\":$expectedRevision," +
                "\"expected_country_revision\":$expectedCountryRevision,\"country\":${quote(country)}}"
        ).encodeToByteArray()
        try {
            return parseCountry(
                call(
                    "POST",
                    "/v1/admin/nodes/${encodePath(nodeId)}/country",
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
    /*
     * Admin node status, account approval, device and account lists and audit paging. Each method
     * checks its arguments locally, builds a JSON request body by hand with quote, and passes
     * method, path, token, the body and the accepted status codes to call. It then checks the
     * response with exact, reads fields through str, obj, arr and long, and turns them into result
     * types with the parse helpers.
     */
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
        root.exact(setOf("accounts"))
        val items = root.arr("accounts")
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
        accountId.bounded(1, 128)
        operationId.bounded(1, 128)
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
        call("GET", "/v1/devices", token, null, setOf(200)).parseDevices()

    override suspend fun adminAccounts(token: String): List<ServiceAdminAccount> {
        val root = call("GET", "/v1/admin/accounts", token, null, setOf(200))
        root.exact(setOf("accounts"))
        val items = root.arr("accounts")
        val accounts = (0 until items.size()).map {
            val item = asObject(items[it])
            item.exact(setOf("account", "revision"))
            ServiceAdminAccount(parseAccount(item.obj("account")), item.long("revision"))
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
        if (bytes.size > MAX_REQUEST_BYTES) {
            bytes.fill(0)
            throw ServiceException("invalid_request")
        }
        try {
            val root = call("POST", "/v1/admin/audit/query", token, bytes, setOf(200))
            root.exact(setOf("events", "next_cursor"))
            val items = root.arr("events")
            // The reply may not hold more than 100 events, whatever limit was requested.
            if (items.size() > 100) {
                bad()
            }
            val events = (0 until items.size()).map {
                val item = asObject(items[it])
                item.exact(setOf("id", "actor_id", "target_id", "action", "at", "actor_label", "target_label"))
                val id = item.str("id", 1, 128)
                requireOpaqueId(id)
                val actorId = item.str("actor_id", 1, 128)
                requireOpaqueId(actorId)
                val targetId = item.str("target_id", 1, 128)
                requireOpaqueId(targetId)
                val action = item.str("action", 1, 32)
                // The action has to match AUDIT_ACTION as well as being 1 to 32 characters long.
                if (!AUDIT_ACTION.matches(action)) {
                    bad()
                }
                ServiceAuditEvent(
                    id,
                    actorId,
                    targetId,
                    action,
                    item.str("at", 20, 40).instant(),
                    item.str("actor_label", 0, 256),
                    item.str("target_label", 0, 256),
                )
            }
            if (events.map { it.id }.toSet().size != events.size) {
                bad()
            }
            // An empty next_cursor becomes null, so a caller can stop paging on null.
            val nextCursor = root.str("next_cursor", 0, 4096).ifEmpty { null }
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
        val domain = runCatching { InternetDomainName.from(uri.host) }.getOrNull()
        require(uri.host !in placeholderHosts)
        // When the host could not be parsed, domain is null and only "localhost" is accepted.
        require(domain?.isUnderPublicSuffix ?: (uri.host == "localhost"))
        return uri
    }

    /*
     * Every override validates its arguments before building a body, so a malformed id or out-of-range
     * number raises ServiceException("invalid_request") without any network call. JSON bodies are
     * assembled by string templates: strings go through quote, while numbers and booleans are inserted
     * raw. Each call passes the method, a path whose account segment goes through encodePath, the
     * token, the body and an accepted status set of only 200. The reply is then parsed into the
     * method's result type, and every Throwable is passed to rethrow.
     */
    // Overrides that send account and device commands to the service: each validates its arguments,
    // builds a JSON request body where one is sent, sends it, parses the reply, and clears the body
    // bytes afterwards.
    /**
     * This is a GET with a null body, so there are no bytes to clear afterwards.
     */
    override suspend fun adminAccountDevices(token: String, accountId: String): ServiceDevices { validOpaqueId(accountId)
        return call("GET", "/v1/admin/accounts/${encodePath(accountId)}/devices", token, null, setOf(200)).parseDevices() }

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
            call("POST", "/v1/admin/accounts/${encodePath(accountId)}/commands", token, bytes, setOf(200)).parseAccountReceipt()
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
        try { call("POST", "/v1/admin/accounts/${encodePath(accountId)}/devices/revoke", token, bytes, setOf(200)).parseAccountReceipt() } finally { bytes.fill(0) }
    } catch (thrown: Throwable) { throw rethrow(thrown) }

    override suspend fun revokeOwnDevice(token: String, operationId: String, expectedRevision: Long, slot: Int, deviceId: String): ServiceDeviceReceipt = try {
        validOpaqueId(operationId); validOpaqueId(deviceId); if (expectedRevision < 0 || slot !in 0..4) throw ServiceException("invalid_request")
        // The same commands endpoint as bindDevice is used, with the kind field set to revoke.
        val bytes = "{\"operation_id\":${quote(operationId)},\"kind\":\"revoke\",\"slot\":$slot,\"device_id\":${quote(deviceId)},\"public_key\":\"\",\"expected_revision\":$expectedRevision}".encodeToByteArray()
        try { call("POST", "/v1/devices/commands", token, bytes, setOf(200)).parseDeviceReceipt() } finally { bytes.fill(0) }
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
            call("POST", "/v1/devices/commands", token, bytes, setOf(200)).parseDeviceReceipt()
        } finally {
            bytes.fill(0)
        }
    } catch (thrown: Throwable) {
        throw rethrow(thrown)
    }

    /*
     * Implements ServiceApi over HTTPS for device enrollment and TV pairing. Each method checks its
     * arguments, sends a request through call or tvPost with the status codes it accepts, then checks
     * the reply's fields before building a result, calling bad() when a reply does not fit. In TV
     * pairing, the TV creates a pairing with its poll secret and later polls, acknowledges or cancels
     * with that secret. A signed-in account looks the pairing up and approves it with its token.
     */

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
            return call("POST", "/v1/enrollments", token, body, setOf(200, 202)).parseEnrollment()
        } finally {
            // The request body is wiped once the call has finished, whatever its outcome.
            body.fill(0)
        }
    }

    override suspend fun enrollment(token: String, id: String): ServiceEnrollment {
        validOpaqueId(id)
        // The id is validated first and then path-encoded, so it can only ever form a single path
        // segment after /v1/enrollments/.
        return call("GET", "/v1/enrollments/" + encodePath(id), token, null, setOf(200)).parseEnrollment()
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
        if (!isCanonicalToken(pollSecret) || !isValidTVDeviceName(deviceName) || accountIdHint.length > 128) {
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
        response.exact(setOf("request_id", "display_code", "expires_at"))
        return tvInvitation(response)
    }

    override suspend fun lookupTvPairing(token: String, requestId: String): ServiceTvLookup {
        val response = tvPost("/lookup", token, tvRequest(requestId), setOf(200))
        response.exact(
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
        val deviceId = response.str("device_id", 1, 128)
        requireOpaqueId(deviceId)
        val publicKey = response.str("public_key", 64, 64)
        publicKey.validPublicKey()
        val deviceName = response.str("device_name", 1, 64)
        // A name like "\n" or "   " passes the length bound but is rejected here.
        if (deviceName.isBlank() || deviceName.any { it.isISOControl() }) {
            bad()
        }
        val status = response.str("status", 1, 16)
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
            response.obj("devices").parseDevices(),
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
        response.exact(setOf("status"))
        if (response.str("status", 1, 16) != "approved") {
            bad()
        }
    }

    override suspend fun pollTvPairing(pollSecret: String, requestId: String): ServiceSession? {
        val response = tvPost("/poll", pollSecret, tvRequest(requestId), setOf(200))
        // The status decides which keys the reply may hold. "ready" yields a session, "pending"
        // returns null so the caller polls again, and "acknowledged" throws pairing_acknowledged.
        return when (response.str("status", 1, 16)) {
            "ready" -> {
                response.exact(setOf("status", "token", "expires_at", "account"))
                // The token must be exactly 43 characters and in canonical form before it is used.
                val token = response.str("token", 43, 43)
                if (!isCanonicalToken(token)) {
                    bad()
                }
                val account = parseAccount(response.obj("account"))
                // A paired TV must never receive an admin or unapproved session.
                if (account.admin || account.status != "approved") {
                    bad()
                }
                ServiceSession(token, response.str("expires_at", 20, 40).instant(), account)
            }
            "pending" -> {
                response.exact(setOf("status"))
                null
            }
            "acknowledged" -> {
                response.exact(setOf("status"))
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
        val requestId = response.str("request_id", 1, 128)
        requireOpaqueId(requestId)
        val displayCode = response.str("display_code", 8, 8)
        // The code must be exactly eight ASCII digits, for example "04821937"; the length check
        // alone would also pass letters.
        if (!Regex("[0-9]{8}").matches(displayCode)) {
            bad()
        }
        return ServiceTvInvitation(requestId, displayCode, response.str("expires_at", 20, 40).instant())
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

    /*
     * The transport core: tvPost encodes a JSON body and caps its size, and call sends it through
     * the transport, turns unexpected statuses into service error codes and parses the JSON reply.
     * httpsRequest and httpsRequestBlocking carry out one HTTPS exchange on a daemon thread
     * (HttpsWorker), limited to the configured origin, with redirects off and the response capped
     * by bounded. Request and reply byte arrays are zeroed after use on every path, including
     * failures.
     */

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
            HttpsWorker(continuation, this, method, path, bearer, requestBody, connectionRef),
            "welberia-service-http",
        ).apply { isDaemon = true }
        // Disconnecting the connection that the worker published through connectionRef unblocks a
        // pending connect or read. getAndSet(null) makes sure this handler disconnects it at most
        // once.
        continuation.invokeOnCancellation(HttpsRequestCancelHandler(connectionRef, worker))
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
        onConnection: (HttpURLConnection) -> Unit,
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
            body?.let { connection.outputStream.use { output -> output.write(it) } }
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
}
