/*
 * Stores TV pairing progress for each service origin. Each suspend step returns the resulting
 * TvPairingState. The steps that change a pending attempt take the createId of that attempt.
 * Removing a revoked receipt also takes the expected token. resetForDifferentAccount returns
 * nothing.
 */
package app.welberia.client.service.pairing

import app.welberia.client.service.api.ServiceSession

import java.time.Instant

interface TvPairingLocalStore {
    suspend fun load(origin: String): TvPairingState
    suspend fun begin(origin: String): TvPairingState
    suspend fun saveInvitation(
        origin: String,
        createId: String,
        requestId: String,
        displayCode: String,
        expiresAt: Instant,
    ): TvPairingState
    suspend fun renewPending(origin: String, expectedCreateId: String): TvPairingState
    suspend fun saveReceipt(
        origin: String,
        createId: String,
        session: ServiceSession,
    ): TvPairingState
    suspend fun complete(
        origin: String,
        createId: String,
        accountId: String,
    ): TvPairingState
    suspend fun discardRevokedReceipt(
        origin: String,
        expectedCreateId: String,
        expectedToken: String,
    ): TvPairingState
    suspend fun resetForDifferentAccount(origin: String)
}
