/*
 * Derives a device claim from ANDROID_ID. normalizeAndroidId accepts 1 to 16 hex digits that are
 * not all zeros and lowercases them. deviceClaimDigest hashes the result, and androidDeviceClaim
 * throws ServiceException when the id is rejected.
 */
package app.welberia.client.service

import android.content.Context
import android.provider.Settings

import app.welberia.client.service.api.ServiceException

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale

fun androidDeviceClaim(context: Context): String {
    val androidId = normalizeAndroidId(Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID))
        ?: throw ServiceException("device_claim_unavailable")
    return deviceClaimDigest(androidId)
}

fun normalizeAndroidId(value: String?): String? {
    // For example, "ABC1" becomes "abc1", while "0000" passes here and is then rejected below.
    val normalized = value?.lowercase()?.takeIf { it.matches(Regex("[0-9a-f]{1,16}")) } ?: return null
    return normalized.takeIf { it.any { character -> character != '0' } }
}

@Throws(NoSuchAlgorithmException::class)
fun deviceClaimDigest(id: String): String {
    val digest = MessageDigest.getInstance("SHA-256")
        .digest("welberia-device-claim-v1\u0000android\u0000${id.lowercase()}".toByteArray(Charsets.UTF_8))
    // Masking keeps negative bytes to two hex digits, so 32 bytes give 64 characters.
    return digest.joinToString("") { "%02x".format(Locale.ROOT, it.toInt() and 0xff) }
}
