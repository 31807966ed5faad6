/*
 * The stages a pairing display moves through, from loading to ready, error, expiry or success.
 */
package app.welberia.client.service.ui

enum class TvPairingPhase {
    Loading,
    Ready,
    Error,
    Expired,
    Success,
}
