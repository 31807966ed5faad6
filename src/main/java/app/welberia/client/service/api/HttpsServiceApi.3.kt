/*
 * Wraps an HTTPS service: each method sends one request through call with a method, path, bearer
 * token, optional body and the status codes it accepts, then checks the JSON reply strictly.
 * Replies must have exactly the expected keys and bounded values, or bad() is called. Request
 * bodies are built as JSON text, turned into bytes and zeroed in a finally block after the call
 * returns or throws.
 */
package app.welberia.client.service.api

class HttpsServiceApi : ServiceApi {

    override suspend fun promotionStats(token: String): List<ServicePromotionStats> {
        val root = call("GET", "/v1/admin/promotions/stats", token, null, setOf(200))
        root.exact(setOf("campaigns"))
        val items = root.arr("campaigns")
        return List(items.size()) {
            val obj = items[it].asObject()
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
        expiresAt?.let { raw -> runCatching { instant(raw) }.getOrElse { throw ServiceException("invalid_request") } }
        // The expires_at field is left out when expiresAt is null.
        val body = """{"code":${code.quote()},"source":${source.quote()},"label":${label.quote()},"benefit":$benefit,"max_uses":$maxUses${expiresAt?.let { ",\"expires_at\":${it.quote()}" }.orEmpty()}}""".toByteArray()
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
        val body = """{"code":${code.quote()}}""".toByteArray()
        try {
            call("POST", "/v1/admin/promotions/deactivate", token, body, setOf(200, 204))
        } finally {
            body.fill(0)
        }
    }

    override suspend fun me(token: String): ServiceAccount = call("GET", "/v1/me", token, null, setOf(200)).parseAccount()

    override suspend fun logout(token: String) {
        call("POST", "/v1/auth/logout", token, null, setOf(204))
    }

    override suspend fun nodes(token: String): List<ServiceNode> {
        val root = call("GET", "/v1/nodes", token, null, setOf(200))
        root.exact(setOf("nodes"))
        val items = root.arr("nodes")
        return items.map { it.parseNode() }.uniqueNodes()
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

}
