/*
 * Waits for any prior cancellation, then returns whether the retiring pairing server closed.
 */
package app.welberia.client

import app.welberia.client.pairing.LocalPairingServer

import kotlinx.coroutines.Deferred

internal suspend fun awaitPairingServerClosed(previous: Deferred<Boolean>?, retiring: LocalPairingServer): Boolean {
    previous?.await()
    return retiring.awaitClosed()
}
