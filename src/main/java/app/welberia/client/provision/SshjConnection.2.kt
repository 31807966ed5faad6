/*
 * Computes SSH host key fingerprints, checks them against a pinned value, and summarizes
 * provisioning failures. The string from sshFingerprint is the `actual` that checkHostPin compares
 * with the pin. safeSshDiagnostic walks a failure's cause chain and records only class names,
 * codes and frame locations, never messages.
 */
package app.welberia.client.provision

import java.security.MessageDigest
import java.security.PublicKey
import java.util.Base64

import net.schmizz.sshj.common.Buffer
import net.schmizz.sshj.common.KeyType
import net.schmizz.sshj.common.SSHException

/** SHA256 fingerprint of a host key, as a stable id for the pin flow. */
internal fun sshFingerprint(key: PublicKey): String {
    // Keys whose algorithm name is in ED25519_ALGORITHMS are written by KeyType.ED25519. All other
    // keys go through putPublicKey.
    val wire = if (key.algorithm in ED25519_ALGORITHMS) {
        Buffer.PlainBuffer().also { KeyType.ED25519.putPubKeyIntoBuffer(key, it) }
    } else {
        Buffer.PlainBuffer().putPublicKey(key)
    }
    // Only the written bytes are hashed. The 32-byte digest becomes 43 unpadded Base64 characters,
    // which is the length the pin regex demands.
    val digest = MessageDigest.getInstance("SHA-256").digest(wire.compactData)
    return "SHA256:" + Base64.getEncoder().withoutPadding().encodeToString(digest)
}

private val ED25519_ALGORITHMS = setOf("Ed25519", "EdDSA", "1.3.101.112")

/** Verify a presented host key fingerprint against a pinned SHA-256 fingerprint.
 *  Accepts ONLY an exact pin match. No pin -> reject. A malformed pin throws. */
internal fun checkHostPin(expected: String?, actual: String): Boolean {
    // A missing pin always rejects, so an unpinned host never passes.
    if (expected == null) return false
    if (!expected.matches(Regex("SHA256:[A-Za-z0-9+/]{43}"))) {
        throw ProvisionFailure(ProvisionError.INVALID_INPUT)
    }
    // Pins are ASCII, and arrays of differing length compare unequal.
    return MessageDigest.isEqual(expected.toByteArray(Charsets.US_ASCII), actual.toByteArray(Charsets.US_ASCII))
}

/** Metadata-only transport/auth diagnostic safe for automation output. */
internal fun safeSshDiagnostic(failure: Throwable): List<String> {
    val lines = mutableListOf<String>()
    var current: Throwable? = failure
    // At most 8 levels are read, each adding one header and up to 3 frames, so the list holds at
    // most 32 lines.
    for (depth in 0 until 8) {
        val item = current ?: break
        val detail = when (item) {
            is SSHException -> ":" + item.disconnectReason.name
            is ProvisionFailure -> ":" + item.code.code
            else -> ""
        }
        lines += "${item.javaClass.name}$detail"
        lines += item.stackTrace.take(3).map { frame ->
            "at:${frame.className}.${frame.methodName}"
        }
        current = item.cause
    }
    return lines
}
