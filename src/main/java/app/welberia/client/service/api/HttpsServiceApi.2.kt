/*
 * Sends credential, device-claim and promotion requests through call, and accepts only replies
 * whose JSON keys and values fall within narrow rules. Inputs are checked locally before anything
 * is sent. Each request body and password array is zero-filled in a finally block, whether the
 * call returns or throws. promotion checks one promotion object and is shared by redeemPromotion
 * and myPromotion, while campaigns checks each admin campaign entry inline.
 */
package app.welberia.client.service.api

import com.google.gson.JsonObject

// This file shows part of the class HttpsServiceApi: the credential, device claim and promotion
// requests, together with the checks on the replies they get. Members declared in other parts
// that this part uses:
//   suspend fun call(method: String, path: String, token: String?, body: ByteArray?, expected: Set<Int>): JsonObject
class HttpsServiceApi(
    private val trustedIdentities: List<ServiceIdentity>,
    private val upstream: String? = null) : ServiceApi {
    // The password and the encoded body are wiped as soon as they are no longer needed.
    private suspend fun credentials(path: String, email: String, password: CharArray, successStatus: Int, claim: String? = null, trialCode: String? = null): JsonObject {
        // Rejects an email that is blank, longer than 254 characters or holds any character below
        // a space, and a password that is empty, longer than 256 characters or fails
        // validPasswordBytes.
        if (email.isBlank() || email.length > 254 || email.any { it < ' ' } || password.isEmpty() || password.size > 256 || !validPasswordBytes(password)) {
            // The password is wiped before throwing, so a rejected password is still cleared.
            password.fill('\u0000'); throw ServiceException("invalid_credentials")
        }
        // The finally block clears the password even when credentialJson throws.
        val body = try { credentialJson(email, password, claim, trialCode) } finally { password.fill('\u0000') }
        // A body over 8192 bytes is wiped and refused before it is sent.
        if (body.size > 8192) { body.fill(0); throw ServiceException("invalid_credentials") }
        return try { call("POST", path, null, body, setOf(successStatus)) } finally { body.fill(0) }
    }
    private fun promotion(o: JsonObject): ServicePromotion {
        exact(o, setOf("kind", "code", "source", "percent", "trial_days", "expires_at"))
        val kind = str(o, "kind", 5, 8); val code = str(o, "code", 3, 32); val source = str(o, "source", 1, 16)
        val percent = long(o, "percent"); val trail = long(o, "trial_days"); if (percent > 99 || trail > 5) bad()
        val discount = percent.toInt(); val trialDays = trail.toInt()
        // Only two combinations pass: trial with percent 0 and trial_days 5, or discount with
        // percent 1..99 and trial_days 0. For example, discount with percent 20 and trial_days 0
        // passes, but the same with trial_days 5 fails.
        if (!validPromo(code, source) || (kind != "trial" || discount != 0 || trialDays != 5) && (kind != "discount" || discount !in 1..99 || trialDays != 0)) bad()
        // exact requires the expires_at key, but a JSON null is allowed and maps to null.
        val expires = if (o["expires_at"].isJsonNull) null else instant(str(o, "expires_at", 20, 40))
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
        val response = call("GET", "/v1/promotions/me", token, null, setOf(200)); exact(response, setOf("promotion"))
        // A null promotion value means none is held.
        return if (response["promotion"].isJsonNull) null else promotion(obj(response, "promotion"))
    }
    override suspend fun campaigns(token: String): List<ServiceCampaign> {
        val response = call("GET", "/v1/admin/promotions", token, null, setOf(200)); exact(response, setOf("campaigns"))
        val array = arr(response, "campaigns"); val result = ArrayList<ServiceCampaign>(array.size())
        for (index in 0 until array.size()) {
            val item = asObject(array[index]); val required = setOf("code", "source", "label", "benefit", "created_at", "uses", "active")
            // All seven required keys must be present, and expires_at and max_uses are the only
            // extra keys allowed.
            if (!item.keySet().containsAll(required) || !(item.keySet() - required).all { it == "expires_at" || it == "max_uses" }) bad()
            val code = str(item, "code", 3, 32); val source = str(item, "source", 1, 16); if (!validPromo(code, source)) bad()
            // The timestamps are parsed only to validate them, and the parsed values are
            // discarded.
            instant(str(item, "created_at", 20, 40)); if (item.has("expires_at")) instant(str(item, "expires_at", 20, 40))
            // The benefit keys must be exactly {kind} or {kind, percent}. A missing percent counts
            // as 0.
            val benefit = obj(item, "benefit"); if (benefit.keySet() !in listOf(setOf("kind"), setOf("kind", "percent"))) bad()
            val kind = str(benefit, "kind", 5, 8); val percent = if (benefit.has("percent")) long(benefit, "percent") else 0L; if (percent > 99) bad()
            val discount = percent.toInt(); if ((kind != "trial" || discount != 0) && (kind != "discount" || discount !in 1..99)) bad()
            // A missing max_uses is stored as 0.
            result += ServiceCampaign(code, source, str(item, "label", 0, 120), kind, discount, long(item, "uses"), if (item.has("max_uses")) long(item, "max_uses") else 0L, bool(item, "active"))
        }
        // A repeated code anywhere rejects the whole list.
        if (result.map { it.code }.toSet().size != result.size) bad(); return result
    }
}
