/*
 * Names the stages a TV pairing flow can be in, preparing through complete.
 */
package app.welberia.client.service.pairing

enum class TvPairingStage {
    PREPARING,
    WAITING,
    EXPIRED,
    COMMITTING,
    RETRY,
    COMPLETE,
}
