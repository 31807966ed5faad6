/*
 * Ends a pairing attempt by clearing the offer, QR code, offer endpoint and busy/progress state,
 * then applies the outcome, but only when the generation still matches epoch.
 */
package app.welberia.client

import app.welberia.client.pairing.PairingResult
import kotlinx.coroutines.flow.update

internal fun ClientViewModel.applyPairingResult(generation: Long, result: PairingResult) {
    // A stale result leaves the current attempt's state untouched.
    if (generation != epoch) return
    pairingOffer = null
    mutable.update { it.copy(busy = false, progress = null, error = null, pairing = null, pairingOfferEndpoint = null) }
    when (result) {
        is PairingResult.Delivered -> Unit
        is PairingResult.Saved -> mutable.update {
            it.copy(
                selectedId = result.profile.id,
                notice = "Профиль TV сохранён. Можно подключаться.",
                error = null,
            )
        }
        is PairingResult.Failed -> report(pairingError(result.error))
    }
}
