/*
 * Carries a pairing code, message and expiry time.
 */
package app.welberia.client.ui

/** Transient pairing offer; its contents are kept out of toString. */
data class PairingUi(val code: String, val message: String, val expiresAtMillis: Long) {
    /**
     * equals and hashCode still compare every field.
     */
    override fun toString() = "PairingUi(redacted)"
}
