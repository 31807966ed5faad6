/*
 * Runs the phone side of pairing a TV. A scanned QR payload becomes a request id, the api looks up
 * that pairing, the user picks a free slot, and the approval is sent back. All progress is
 * published through one StateFlow of ServiceUiState, whose phonePairing phase moves through
 * scanning, loading, confirm, approving, success and error. Each background call runs as one
 * tracked job tagged with an epoch; before writing, the job checks that epoch and the session
 * token, so results outdated by a newer request or a session change are dropped.
 */
package app.welberia.client.service

import app.welberia.client.service.api.ServiceApi
import app.welberia.client.service.api.ServiceException
import app.welberia.client.service.api.ServiceSession
import app.welberia.client.service.api.ServiceTvLookup
import app.welberia.client.service.pairing.ServiceTvQrCodec
import java.time.Instant
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * When api is null, loading and approving return at once. now is the clock behind every expiry
 * check.
 */
class ServiceCoordinator internal constructor(
    private val api: ServiceApi?,
    private val origin: String,
    private val now: () -> Instant,
    private val scope: CoroutineScope
) {
    private val mutable = MutableStateFlow(initialState())
    val state: StateFlow<ServiceUiState> = mutable
    private var session: ServiceSession? = null
    /**
     * Set only by a successful QR decode, so retry can tell whether to reopen scanning or repeat
     * the lookup.
     */
    private var phonePairingRequestId: String? = null
    private var phonePairingTask: Job? = null

    // Bumped for every pairing request; results of older requests are dropped.
    private var phonePairingEpoch = 0L

    fun scanTvPairing(payload: String) {
        // A scan is ignored unless the phase is scanning, so scanning again while loading starts
        // no second request.
        if (state.value.phonePairing?.phase != "scanning") return
        try {
            phonePairingRequestId = ServiceTvQrCodec.decode(payload, origin)
            loadPhonePairing()
        } catch (e: Exception) {
            // Every decode failure, whatever its type, is reported as invalid_invitation.
            phoneScanError("invalid_invitation")
        }
    }

    fun retryPhonePairing() {
        if (phonePairingRequestId == null) openPhonePairing() else loadPhonePairing()
    }

    private fun loadPhonePairing() {
        val active = session ?: return
        val requestId = phonePairingRequestId ?: return
        if (state.value.phonePairing == null || api == null) return
        // The epoch is bumped before the old job is cancelled, so a late result from that job
        // fails the epoch check.
        val epoch = ++phonePairingEpoch
        phonePairingTask?.cancel()
        mutable.update { it.copy(phonePairing = PhoneTvPairingState("loading")) }
        phonePairingTask = scope.launch {
            try {
                // An expired session fails locally as unauthorized, without calling the api.
                if (!now().isBefore(active.expiresAt)) throw ServiceException("unauthorized")
                val lookup = api.lookupTvPairing(active.token, requestId)
                // Checking for cancellation after the suspending call keeps a cancelled job from
                // writing state.
                coroutineContext.ensureActive()
                if (epoch != phonePairingEpoch || session?.token != active.token) return@launch
                if (lookup.requestId != requestId) throw ServiceException("invalid_response")
                // Preselects the first free slot. For example, if slot 0 is taken and slot 1 is
                // free, selected is 1; if no slot is free, it is null.
                val selected = lookup.devices.slots.indices.firstOrNull { selectableTvSlot(lookup, it) }
                mutable.update {
                    it.copy(
                        phonePairing = PhoneTvPairingState(
                            if (lookup.status == "approved") "success" else "confirm",
                            lookup,
                            selected
                        )
                    )
                }
            } catch (cancelled: CancellationException) {
                // Cancellation comes only from a newer lookup replacing this one, so nothing is
                // written.
                return@launch
            } catch (e: Exception) {
                if (epoch != phonePairingEpoch || session?.token != active.token) return@launch
                mutable.update { it.copy(phonePairing = PhoneTvPairingState("error", error = code(e))) }
            }
        }
    }

    private fun selectableTvSlot(lookup: ServiceTvLookup, index: Int): Boolean =
        tvPairingSlotAvailable(lookup, index, now())

    fun selectTvSlot(index: Int) {
        val current = state.value.phonePairing ?: return
        val lookup = current.lookup ?: return
        if (current.phase != "confirm" || !selectableTvSlot(lookup, index)) return
        mutable.update { it.copy(phonePairing = current.copy(selectedSlot = index)) }
    }

    fun approveTvPairing() {
        val active = session ?: return
        val current = state.value.phonePairing ?: return
        val lookup = current.lookup ?: return
        val slot = current.selectedSlot ?: return
        // Availability is checked again here because now() may have moved past a slot's limit
        // since it was selected.
        if (current.phase != "confirm" || !selectableTvSlot(lookup, slot) || api == null) return
        val epoch = ++phonePairingEpoch
        // Copying from current keeps the lookup and the chosen slot in the approving, success and
        // error states.
        mutable.update { it.copy(phonePairing = current.copy(phase = "approving", error = null)) }
        phonePairingTask = scope.launch {
            try {
                // Both the session and the pairing request must still be unexpired; otherwise the
                // call fails as pairing_expired.
                if (!now().isBefore(active.expiresAt) || !now().isBefore(lookup.expiresAt)) {
                    throw ServiceException("pairing_expired")
                }
                // Sends the revision of the slot list seen in the lookup together with the chosen
                // slot.
                api.approveTvPairing(active.token, lookup.requestId, lookup.devices.revision, slot)
                coroutineContext.ensureActive()
                if (epoch != phonePairingEpoch || session?.token != active.token) return@launch
                mutable.update { it.copy(phonePairing = current.copy(phase = "success")) }
            } catch (cancelled: CancellationException) {
                return@launch
            } catch (e: Exception) {
                if (epoch != phonePairingEpoch || session?.token != active.token) return@launch
                mutable.update {
                    it.copy(phonePairing = current.copy(phase = "error", error = code(e)))
                }
            }
        }
    }
}
