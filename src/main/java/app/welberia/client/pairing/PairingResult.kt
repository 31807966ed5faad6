/*
 * The outcome of a pairing attempt: the profile was sent, the profile was stored with its summary,
 * or the attempt failed with a reason.
 */
package app.welberia.client.pairing

import app.welberia.client.model.ProfileSummary

sealed interface PairingResult {
    data object Delivered : PairingResult
    data class Saved(
        val profile: ProfileSummary,
        val cleanupComplete: Boolean = true,
    ) : PairingResult
    data class Failed(val error: PairingError) : PairingResult
}
