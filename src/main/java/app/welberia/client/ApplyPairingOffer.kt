/*
 * Stores a pairing offer for the current generation and shows its server endpoint in the UI state.
 */
package app.welberia.client

import app.welberia.client.pairing.PairingOffer
import kotlinx.coroutines.flow.update

internal fun ClientViewModel.applyPairingOffer(generation: Long, offer: PairingOffer) {
    // An offer from an earlier pairing attempt is turned down.
    if (generation != epoch) {
        offer.reject()
        return
    }
    // applyPairingResult sets this back to null once the attempt ends.
    pairingOffer = offer
    mutable.update {
        it.copy(
            pairingOfferEndpoint = offer.serverEndpoint,
        )
    }
}
