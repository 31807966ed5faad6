/*
 * An exception that carries a PairingError, so catch blocks recover the exact reason.
 */
package app.welberia.client.pairing

internal class PairingFailure(val error: PairingError) : Exception(error.code)
