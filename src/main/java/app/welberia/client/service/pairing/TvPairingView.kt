/*
 * Immutable snapshot of TV pairing progress: stage, plus optional request, code, expiry and error.
 */
package app.welberia.client.service.pairing

import java.time.Instant

data class TvPairingView(
    val stage: TvPairingStage,
    val requestId: String? = null,
    val displayCode: String? = null,
    val expiresAt: Instant? = null,
    val error: String? = null,
)
