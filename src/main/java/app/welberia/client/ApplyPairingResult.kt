/*
 * Ends a pairing attempt by clearing the offer, code, server and loading state, then applies the
 * outcome, but only when the generation still matches epoch.
 */
package app.welberia.client

import app.welberia.client.pairing.PairingResult
import kotlinx.coroutines.flow.update

internal fun ClientViewModel.applyPairingResult(generation: Long, result: PairingResult) {
    // A stale result leaves the current attempt's state untouched.
    if (generation != epoch) return
    pairingOffer = null
    mutable.update { it.copy(loading = false, errorKey = null, pairingCode = null, pairingServer = null) }
    when (result) {
        is PairingResult.Delivered -> Unit
        is PairingResult.Saved -> mutable.update {
            it.copy(
                profileId = result.profile.id,
                statusText = "Профиль TV сохранён. Можно подключаться.",
                profileError = null,
            )
        }
        is PairingResult.Failed -> report(pairingError(result.error))
    }
}
