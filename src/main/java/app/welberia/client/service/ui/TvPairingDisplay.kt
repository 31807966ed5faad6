/*
 * Immutable snapshot for a pairing screen: its phase plus optional QR payload, code and error.
 */
package app.welberia.client.service.ui

data class TvPairingDisplay(
    val phase: TvPairingPhase,
    val qrPayload: String? = null,
    val code: String? = null,
    val error: String? = null,
)
