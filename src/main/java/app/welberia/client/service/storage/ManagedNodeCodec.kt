/*
 * Serializes pending managed-node rows to UTF-8 JSON bytes and parses them back, with a fixed
 * field set and a 65536-byte ceiling on both sides. encode writes a version-1 root that holds an
 * accounts array. decode demands exactly that shape, rebuilds each ManagedNodePending, checks
 * every field's format and the phase-to-key rule, and rejects repeated (origin, accountId) pairs.
 * Every decode failure surfaces as ManagedNodeStorageException with code storage_corrupt, while
 * encode reports storage_capacity when its output is too large.
 */
package app.welberia.client.service.storage

import app.welberia.client.model.StrictJson
import app.welberia.client.provision.SshTarget
import app.welberia.client.service.api.validateServiceOrigin
import app.welberia.client.service.provision.ManagedNodeDraft
import app.welberia.client.service.provision.ManagedNodePending
import app.welberia.client.service.provision.ManagedNodePhase
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import java.util.Base64

/** Strict closed-field JSON codec for encrypted managed-node records. */
internal object ManagedNodeCodec {
    /**
     * Writes fields without checking them; the format rules are enforced only when decode reads
     * the bytes back.
     */
    @Throws(ManagedNodeStorageException::class)
    fun encode(rows: List<AndroidEncryptedManagedNodeStore.Row>): ByteArray {
        val accounts = JsonArray()
        rows.forEach { row ->
            val pending = row.pending
            accounts.add(JsonObject().apply {
                addProperty("origin", row.origin)
                addProperty("accountId", row.accountId)
                addProperty("operationId", pending.operationId)
                addProperty("nodeId", pending.nodeId)
                add("draft", JsonObject().apply {
                    addProperty("ip", pending.draft.target.ip)
                    addProperty("port", pending.draft.target.port)
                    addProperty("user", pending.draft.target.user)
                    addProperty("country", pending.draft.country)
                    addProperty("name", pending.draft.name)
                    addProperty("vpnPort", pending.draft.vpnPort)
                    addProperty("egress", pending.draft.egress)
                    addProperty("subnet", pending.draft.subnet)
                    addProperty("agentOrigin", pending.draft.agentOrigin)
                })
                addProperty("fingerprint", pending.fingerprint)
                addProperty("signingKey", pending.signingKey)
                addProperty("agentToken", pending.agentToken)
                addProperty("headerProtectionKey", pending.headerProtectionKey)
                addProperty("releaseId", pending.releaseId)
                // The phase is stored by its enum name and decode turns it back with valueOf, so
                // renaming a ManagedNodePhase constant makes stored records fail as
                // storage_corrupt.
                addProperty("phase", pending.phase.name)
                // A null serverPublicKey is written as JSON null, which decode requires for the
                // Saved phase and rejects for every other phase.
                addProperty("serverPublicKey", pending.serverPublicKey)
            })
        }
        val root = JsonObject().apply { addProperty("version", 1); add("accounts", accounts) }
        val bytes = root.toString().toByteArray(StandardCharsets.UTF_8)
        // The encoded buffer is zeroed before the size error is thrown, so the cleartext, which
        // holds keys and the agent token, is not left in the discarded array.
        if (bytes.size > 65536) { bytes.fill(0); throw ManagedNodeStorageException("storage_capacity") }
        return bytes
    }

    fun decode(clear: ByteArray): List<AndroidEncryptedManagedNodeStore.Row> {
        // This is the same 65536-byte ceiling that encode enforces, and it is checked before any
        // decoding work.
        if (clear.size > 65536) throw ManagedNodeStorageException("storage_corrupt")
        return try {
            // A strict decoder makes malformed or unmappable UTF-8 throw instead of being
            // replaced, and the outer catch turns that into storage_corrupt.
            val text = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(clear)).toString()
            val root = StrictJson.parse(text, 65536)
            // The root must have exactly these two keys, and the JSON text of version must be
            // exactly 1, so values such as 1.0 or "1" are rejected.
            if (root.keySet() != setOf("version", "accounts") || root["version"].toString() != "1") throw ManagedNodeStorageException("storage_corrupt")
            val arr = root["accounts"].asJsonArray
            // At most 16 accounts are accepted.
            if (arr.size() > 16) throw ManagedNodeStorageException("storage_corrupt")
            arr.map { item ->
                val accountJson = item.asJsonObject
                // Exact key-set equality rejects both missing and extra fields, so adding a field
                // means changing encode, this set and the ManagedNodePending mapping together.
                if (accountJson.keySet() != setOf("origin","accountId","operationId","nodeId","draft","fingerprint","signingKey","agentToken","headerProtectionKey","releaseId","phase","serverPublicKey")) throw ManagedNodeStorageException("storage_corrupt")
                val draftJson = accountJson["draft"].asJsonObject
                if (draftJson.keySet() != setOf("ip","port","user","country","name","vpnPort","egress","subnet","agentOrigin")) throw ManagedNodeStorageException("storage_corrupt")
                val draft = ManagedNodeDraft(SshTarget(draftJson.str("ip"), draftJson.num("port"), draftJson.str("user")), draftJson.str("country"),
                    draftJson.str("name"), draftJson.num("vpnPort"), draftJson.str("egress"), draftJson.str("subnet"), draftJson.str("agentOrigin"))
                val pending = ManagedNodePending(
                    origin = accountJson.str("origin"),
                    accountId = accountJson.str("accountId"),
                    operationId = accountJson.str("operationId"),
                    nodeId = accountJson.str("nodeId"),
                    draft = draft,
                    fingerprint = accountJson.str("fingerprint"),
                    signingKey = accountJson.str("signingKey"),
                    agentToken = accountJson.str("agentToken"),
                    headerProtectionKey = accountJson.str("headerProtectionKey"),
                    releaseId = accountJson.str("releaseId"),
                    phase = ManagedNodePhase.valueOf(accountJson.str("phase")),
                    serverPublicKey = if (accountJson["serverPublicKey"].isJsonNull) null else accountJson.str("serverPublicKey"),
                )
                draft.validate()
                // Each value must already be canonical. The origin must come back unchanged from
                // validateServiceOrigin, and the account id must be 1–128 URL-safe characters.
                // Operation and node ids must be lowercase UUID text with version digit 1–8 and
                // variant digit 8, 9, a or b. Both keys and releaseId must be 64 lowercase hex
                // characters, and the keys must not be all '0'. serverPublicKey must be null
                // exactly when the phase is Saved, and otherwise 64 hex characters that are not
                // all '0'.
                if (pending.origin != validateServiceOrigin(pending.origin) || !Regex("[A-Za-z0-9_-]{1,128}").matches(pending.accountId)
                    || !Regex("[0-9a-f]{8}-[0-9a-f]{4}-[1-8][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}").matches(pending.operationId)
                    || !Regex("[0-9a-f]{8}-[0-9a-f]{4}-[1-8][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}").matches(pending.nodeId)
                    || !canonicalFingerprint(pending.fingerprint) || listOf(pending.signingKey, pending.headerProtectionKey).any { !Regex("[0-9a-f]{64}").matches(it) || it.all { c -> c == '0' } }
                    || !canonicalToken(pending.agentToken) || !Regex("[0-9a-f]{64}").matches(pending.releaseId)
                    || ((pending.phase == ManagedNodePhase.Saved) != (pending.serverPublicKey == null)) || (pending.serverPublicKey != null && (!Regex("[0-9a-f]{64}").matches(pending.serverPublicKey) || pending.serverPublicKey.all { c -> c == '0' }))
                ) throw ManagedNodeStorageException("storage_corrupt")
                AndroidEncryptedManagedNodeStore.Row(pending.origin, pending.accountId, pending)
            }.also {
                // Rows are keyed by (origin, accountId), so two records with the same pair make
                // the whole list corrupt rather than letting one silently win.
                if (it.map { row -> row.origin to row.accountId }.toSet().size != it.size) throw ManagedNodeStorageException("storage_corrupt")
            }
        } catch (e: ManagedNodeStorageException) { throw e } catch (_: Exception) { throw ManagedNodeStorageException("storage_corrupt") }
    }

    @Throws(ManagedNodeStorageException::class)
    private fun JsonObject.str(k: String): String {
        val v = get(k)
        // Only JSON strings pass. Numbers, booleans, null or a missing key become storage_corrupt,
        // which is why decode checks isJsonNull before it reads serverPublicKey.
        if (v == null || !v.isJsonPrimitive || !v.asJsonPrimitive.isString) throw ManagedNodeStorageException("storage_corrupt")
        return v.asString
    }

    @Throws(ManagedNodeStorageException::class)
    private fun JsonObject.num(k: String): Int {
        val v = get(k)
        // Accepts only an unsigned integer of at most nine digits with no leading zero, so asInt
        // cannot overflow: 999999999 is the largest value, while 01, -1 or 5.0 fail.
        if (v == null || !v.isJsonPrimitive || !v.asJsonPrimitive.isNumber || !Regex("0|[1-9][0-9]{0,8}").matches(v.toString())) throw ManagedNodeStorageException("storage_corrupt")
        return v.asInt
    }

    /**
     * Requires SHA256: followed by 43 standard Base64 characters that decode to exactly 32 bytes
     * and re-encode unpadded to the same text. Since 43 characters carry 258 bits, the two spare
     * bits must be zero. The decoded bytes are zeroed afterward.
     */
    private fun canonicalFingerprint(value: String): Boolean = try {
        val p = value.removePrefix("SHA256:")
        if (!value.startsWith("SHA256:") || !Regex("[A-Za-z0-9+/]{43}").matches(p)) false
        else { val d = Base64.getDecoder().decode(p); try { d.size == 32 && Base64.getEncoder().withoutPadding().encodeToString(d) == p } finally { d.fill(0) } }
    } catch (_: Exception) { false }

    /**
     * Applies the same canonical 32-byte check as canonicalFingerprint, using the URL-safe
     * alphabet and no prefix.
     */
    private fun canonicalToken(value: String): Boolean = try {
        if (!Regex("[A-Za-z0-9_-]{43}").matches(value)) false
        else { val d = Base64.getUrlDecoder().decode(value); try { d.size == 32 && Base64.getUrlEncoder().withoutPadding().encodeToString(d) == value } finally { d.fill(0) } }
    } catch (_: Exception) { false }
}
