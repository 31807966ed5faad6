/*
 * Builds and checks the JSON payload of a TV pairing QR code, which holds a type tag, version 1,
 * an origin and a request id. decode parses with a 2048 limit and needs exactly the four keys. It
 * also needs a numeric version of 1, the right type, an origin equal to the expected one in
 * serviceStorageOrigin form, and a valid request id. Every failure becomes invalid_invitation.
 * normalize runs decode and then encode, so any accepted payload is rewritten into the canonical
 * JSON that encode produces.
 */
package app.welberia.client.service.pairing

import app.welberia.client.model.StrictJson
import app.welberia.client.service.serviceStorageOrigin
import app.welberia.client.service.api.ServiceException
import app.welberia.client.service.api.validateServiceOrigin

import com.google.gson.JsonObject

object ServiceTvQrCodec {
    private val fields = setOf("type", "version", "origin", "request_id")
    /**
     * Because matches needs the whole string, an id is 1 to 128 letters, digits, underscores or
     * hyphens.
     */
    private val idPattern = Regex("""[A-Za-z0-9_-]{1,128}""")

    fun encode(origin: String, requestId: String): String {
        val validatedOrigin = try {
            validateServiceOrigin(origin)
        } catch (e: Exception) {
            throw ServiceException("invalid_invitation")
        }
        if (!requestId.matches(idPattern)) {
            throw ServiceException("invalid_invitation")
        }
        return JsonObject().apply {
            addProperty("type", "welberia.service.tv")
            addProperty("version", 1)
            addProperty("origin", serviceStorageOrigin(validatedOrigin))
            addProperty("request_id", requestId)
        }.toString()
    }

    fun decode(payload: String, expectedOrigin: String): String =
        try {
            val root = StrictJson.parse(payload, 2048)
            // Comparing whole key sets rejects both missing and extra keys.
            if (root.keySet() != fields) {
                throw ServiceException("invalid_invitation")
            }
            val version = root.get("version")
            if (
                !version.isJsonPrimitive
                || !version.asJsonPrimitive.isNumber
                || version.asBigDecimal.intValueExact() != 1
                || root.decodeString("type") != "welberia.service.tv"
            ) {
                throw ServiceException("invalid_invitation")
            }
            val actualOrigin = validateServiceOrigin(root.decodeString("origin"))
            val expected = validateServiceOrigin(expectedOrigin)
            // encode writes this storage form, so the comparison works on the same form that
            // round-trips.
            if (serviceStorageOrigin(actualOrigin) != serviceStorageOrigin(expected)) {
                throw ServiceException("invalid_invitation")
            }
            val requestId = root.decodeString("request_id")
            if (!requestId.matches(idPattern)) {
                throw ServiceException("invalid_invitation")
            }
            requestId
        } catch (e: Exception) {
            throw ServiceException("invalid_invitation")
        }

    fun normalize(payload: String, origin: String): String =
        encode(origin, decode(payload, origin))

    private fun JsonObject.decodeString(name: String): String {
        val value = get(name)
        if (!value.isJsonPrimitive || !value.asJsonPrimitive.isString) {
            throw ServiceException("invalid_invitation")
        }
        return value.asString
    }
}
