/*
 * Runs service-account actions against ServiceApi and publishes every result through one StateFlow
 * of ServiceUiState. Promotion methods pass their calls to promoWork as a block that receives an
 * active session and an observed snapshot. Each block checks for coroutine cancellation after its
 * calls and writes state only while promoCurrent holds for that snapshot. Phone pairing is a small
 * lifecycle. Opening first closes any earlier pairing. Closing bumps an epoch, cancels the task
 * and clears the request id. Foreground reconciliation closes a scanner that no longer fits a
 * valid, approved session.
 */
package app.welberia.client.service

import app.welberia.client.service.api.ServiceApi
import app.welberia.client.service.api.ServiceException
import app.welberia.client.service.api.ServiceSession
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * When deviceClaim is null, or it returns null, redeemPromotion always fails with
 * device_claim_unavailable before any API call.
 */
class ServiceCoordinator(
    private val api: ServiceApi,
    private val administrator: Boolean,
    private val now: () -> Instant,
    private val deviceClaim: (() -> String?)?,
) {
    /**
     * Only this class writes the flow; callers get the read-only state view below.
     */
    private val mutable = MutableStateFlow(ServiceUiState())
    val state: StateFlow<ServiceUiState> = mutable.asStateFlow()
    private var session: ServiceSession? = null
    private var phonePairingTask: Job? = null
    private var phonePairingRequestId: String? = null
    /**
     * Raised by one on every closePhonePairing and never reset in this class.
     */
    private var phonePairingEpoch = 0L

    fun redeemPromotion(code: String) = promoWork { active, observed ->
        val claim = deviceClaim?.invoke() ?: throw ServiceException("device_claim_unavailable")
        active.bindDeviceClaim(observed.token, claim)
        // Stops before redeeming if the job was cancelled during the bind call.
        currentCoroutineContext().ensureActive()
        val redeemed = active.redeemPromotion(observed.token, code, claim)
        currentCoroutineContext().ensureActive()
        // A result for a snapshot that is no longer current is dropped, and no notice or refresh
        // follows.
        if (promoCurrent(observed)) {
            mutable.update { state ->
                state.copy(
                    notice = "promotion_redeemed",
                    promotionResult = redeemed,
                )
            }
            refresh()
        }
    }

    fun createPromotion(action: ServiceAction.CreatePromotion) = promoWork { active, observed ->
        if (!administrator || !observed.account.admin) throw ServiceException("forbidden")
        active.createCampaign(observed.token, action.code, action.source, action.label, action.kind, action.percent, action.maxUses, action.expiresAt)
        // Cancellation is rethrown so it is not reported as a failure. Any other error maps to
        // promotion_change_refresh_failed, even though createCampaign has already succeeded.
        val campaigns = try {
            active.campaigns(observed.token)
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: Exception) {
            throw ServiceException("promotion_change_refresh_failed")
        }
        val stats = try {
            active.promotionStats(observed.token)
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: Exception) {
            throw ServiceException("promotion_change_refresh_failed")
        }
        currentCoroutineContext().ensureActive()
        if (promoCurrent(observed)) mutable.update { state -> state.copy(notice = "promotion_changed", promotionCampaigns = campaigns, promotionStats = stats) }
    }

    /**
     * Follows the same admin check and refresh steps as createPromotion, after a deactivate call.
     */
    fun deactivatePromotion(code: String) = promoWork { active, observed ->
        if (!administrator || !observed.account.admin) throw ServiceException("forbidden")
        active.deactivateCampaign(observed.token, code)
        val campaigns = try {
            active.campaigns(observed.token)
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: Exception) {
            throw ServiceException("promotion_change_refresh_failed")
        }
        val stats = try {
            active.promotionStats(observed.token)
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: Exception) {
            throw ServiceException("promotion_change_refresh_failed")
        }
        currentCoroutineContext().ensureActive()
        if (promoCurrent(observed)) mutable.update { state -> state.copy(notice = "promotion_changed", promotionCampaigns = campaigns, promotionStats = stats) }
    }

    fun openPhonePairing() {
        val active = session ?: return
        val current = state.value
        // Opening is refused while busy, for an account that is not approved, or once the session
        // has expired. At exactly expiresAt, isBefore is false, so the method returns.
        if (current.busy || current.account?.status != "approved" || !now().isBefore(active.expiresAt)) return
        cancelAutomaticRefresh()
        // Closing first cancels any earlier task and bumps the epoch before the fresh pairing
        // state is published.
        closePhonePairing()
        mutable.update { it.copy(phonePairing = PhoneTvPairingState()) }
    }

    fun closePhonePairing() {
        phonePairingEpoch += 1L
        phonePairingTask?.cancel()
        phonePairingTask = null
        phonePairingRequestId = null
        mutable.update { it.copy(phonePairing = null) }
    }

    fun manageDevicesFromPairing() {
        val pairing = state.value.phonePairing
        // Acts only from the confirm phase with a lookup present; otherwise nothing changes.
        if (pairing?.phase == "confirm" && pairing.lookup != null) {
            closePhonePairing()
            openDevices()
        }
    }

    // True while the scanner is open with nothing looked up, selected or pending for a still valid, approved session.
    private fun validEmptyPhoneScanner(): Boolean {
        val current = state.value
        val active = session ?: return false
        val pairing = current.phonePairing ?: return false
        val owner = active.account
        // The account ids must match and both the UI copy and the session copy must be approved.
        // State left over from another account therefore fails the check.
        return current.phase == ServicePhase.Account && current.account?.id == owner.id &&
            current.account?.status == "approved" && owner.status == "approved" && now().isBefore(active.expiresAt) &&
            pairing.phase == "scanning" && pairing.lookup == null && pairing.selectedSlot == null && phonePairingRequestId == null
    }

    fun reconcilePhonePairingOnForeground() {
        // Only a scanning pairing is checked here; pairings in other phases are left open.
        if (state.value.phonePairing?.phase == "scanning" && !validEmptyPhoneScanner()) closePhonePairing()
    }

    fun phoneScanError(error: String) {
        // Errors that arrive outside the scanning phase are ignored; a new error replaces
        // lastError.
        if (state.value.phonePairing?.phase == "scanning") mutable.update { state ->
            state.copy(phonePairing = state.phonePairing?.copy(lastError = error))
        }
    }
}
