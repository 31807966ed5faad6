/*
 * Drives the TV side of sign-in by pairing: it creates a pairing request with the TV's own device
 * identity, shows its code, polls until a phone approves it, then hands the issued session to
 * commit, acknowledges the request and reports the result. Progress is kept in a
 * TvPairingLocalStore, so a restart resumes the saved request or receipt instead of asking for a
 * new code; renew drops the old request (cancelling it on the service) and starts a fresh one.
 * Only one run exists at a time, and every callback of a run is checked against its generation,
 * so a stopped run never renders, commits or restores.
 */
package app.welberia.client.service.pairing

import app.welberia.client.service.api.ServiceApi
import app.welberia.client.service.api.ServiceException
import app.welberia.client.service.api.ServiceSession
import app.welberia.client.service.storage.ServiceDeviceStorageException
import app.welberia.client.service.storage.ServiceDeviceStore
import java.time.Instant
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class TvPairingCoordinator(
    private val origin: String,
    private val api: ServiceApi,
    private val pairingStore: TvPairingLocalStore,
    private val deviceStore: ServiceDeviceStore,
    private val scope: CoroutineScope,
    private val commit: suspend (ServiceSession, () -> Boolean) -> Boolean,
    private val render: (TvPairingView) -> Unit,
    private val restore: (ServiceSession?) -> Unit,
    private val now: () -> Instant = Instant::now,
) {
    private var job: Job? = null
    private var generation = 0L

    /** Stops the current run and waits until it has finished, so no later callback comes from it. */
    suspend fun stopAndJoin() {
        ++generation
        val running = job
        job = null
        running?.cancelAndJoin()
    }

    /** Resumes the saved request or receipt, or creates a new request. */
    fun start(name: String) = launch(name, renew = false)

    /** Replaces an expired, cancelled or rejected request with a new one. */
    fun renew(name: String) = launch(name, renew = true)

    private fun launch(name: String, renew: Boolean) {
        job?.cancel()
        val run = ++generation
        val current = { generation == run }
        job = scope.launch {
            try {
                if (current()) render(TvPairingView(TvPairingStage.PREPARING))
                pair(name, renew, current)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                val code = code(e)
                if (current()) {
                    val expired = code == "pairing_expired" || code == "pairing_cancelled"
                    render(TvPairingView(if (expired) TvPairingStage.EXPIRED else TvPairingStage.RETRY, error = code))
                }
            }
        }
    }

    private suspend fun pair(name: String, renew: Boolean, current: () -> Boolean) {
        if (renew) {
            pairingStore.load(origin).pending?.let { old ->
                val receipt = old.receipt
                if (receipt != null) {
                    pairingStore.discardRevokedReceipt(origin, old.createId, receipt.token)
                } else {
                    // The old request may still be open on the service; it is withdrawn first,
                    // and a failure to do so does not block the new one.
                    old.invitation?.let { runCatching { api.cancelTvPairing(old.pollSecret, it.requestId) } }
                    pairingStore.renewPending(origin, old.createId)
                }
            }
        }
        var state = pairingStore.begin(origin)
        val pending = state.pending ?: throw TvPairingStorageException("storage_corrupt")
        var receipt = pending.receipt
        val invitation = pending.invitation ?: api.createTvPairing(
            pending.createId,
            pending.pollSecret,
            state.identity.deviceId,
            state.identity.publicKeyHex,
            name,
            state.boundAccountId.orEmpty(),
        ).let {
            pairingStore.saveInvitation(origin, pending.createId, it.requestId, it.displayCode, it.expiresAt)
                .pending?.invitation ?: throw TvPairingStorageException("storage_corrupt")
        }
        if (receipt == null) {
            while (receipt == null) {
                if (!now().isBefore(invitation.expiresAt)) throw ServiceException("pairing_expired")
                if (current()) {
                    render(
                        TvPairingView(
                            TvPairingStage.WAITING,
                            invitation.requestId,
                            invitation.displayCode,
                            invitation.expiresAt,
                        ),
                    )
                }
                receipt = try {
                    api.pollTvPairing(pending.pollSecret, invitation.requestId)
                } catch (e: ServiceException) {
                    // An acknowledged request whose session was never stored cannot be used
                    // again.
                    throw if (e.code == "pairing_acknowledged") ServiceException("pairing_invalid_receipt") else e
                }
                if (receipt == null) delay(POLL_INTERVAL_MILLIS)
            }
            state = pairingStore.saveReceipt(origin, pending.createId, receipt)
        } else {
            // A receipt saved by an earlier run is checked with the service before it is used.
            try {
                if (!now().isBefore(receipt.expiresAt)) throw ServiceException("unauthorized")
                api.me(receipt.token)
            } catch (e: ServiceException) {
                if (e.code == "unauthorized") pairingStore.discardRevokedReceipt(origin, pending.createId, receipt.token)
                throw e
            }
        }
        if (current()) {
            render(
                TvPairingView(
                    TvPairingStage.COMMITTING,
                    invitation.requestId,
                    invitation.displayCode,
                    invitation.expiresAt,
                ),
            )
        }
        // The phone bound this identity's key to the account, so the device store must use it
        // for the account before the session exists.
        deviceStore.adoptIdentity(origin, receipt.account.id, state.identity)
        if (!current()) return
        if (!commit(receipt, current)) {
            if (current()) throw ServiceException("pairing_invalid_receipt")
            return
        }
        try {
            api.ackTvPairing(pending.pollSecret, invitation.requestId)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // The session is already stored; an unacknowledged request simply expires.
        }
        pairingStore.complete(origin, pending.createId, receipt.account.id)
        if (current()) {
            render(TvPairingView(TvPairingStage.COMPLETE, invitation.requestId))
            restore(receipt)
        }
    }

    private fun code(e: Exception): String = when (e) {
        is ServiceException -> e.code
        is TvPairingStorageException -> e.code
        is ServiceDeviceStorageException -> e.code
        else -> "pairing_failed"
    }

    private companion object {
        const val POLL_INTERVAL_MILLIS = 2_000L
    }
}
