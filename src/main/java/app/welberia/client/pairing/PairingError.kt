/*
 * Lists the reasons pairing can fail, each with a stable snake-case code string that
 * PairingFailure uses as its exception message.
 */
package app.welberia.client.pairing

enum class PairingError(val code: String) {
    INVALID_INVITATION("invalid_invitation"),
    EXPIRED("pairing_expired"),
    INVALID_PIN("invalid_pairing_pin"),
    REJECTED("pairing_rejected"),
    INVALID_PROFILE("invalid_pairing_profile"),
    CONNECTION_FAILED("pairing_connection_failed"),
    VPN_ACTIVE("pairing_vpn_active"),
    CANCELLED("pairing_cancelled"),
    BUSY("pairing_busy"),
    STORAGE_FAILED("pairing_storage_failed"),
    VISUAL_REVIEW_DISABLED("visual_review_disabled"),
}
