/*
 * Names the six phases a PhonePairingDisplay can report.
 */
package app.welberia.client.service.ui

internal enum class PhonePairingPhase {
    Scanning,
    Confirm,
    Busy,
    Error,
    Expired,
    Success,
}
