/*
 * Holds the whole state of the service screen as one immutable value: the current phase, the
 * account and node catalog, pairing, VPN status, and the state of each panel (country metadata,
 * managed node setup, devices, users, audit log, VLook and promotions). Every field has a default,
 * so a no-argument construction gives a starting state with the phase set to Loading, empty lists,
 * null selections and every flag false. Because it is a data class, a new state is made with
 * copy() and equality compares every field.
 *
 * Decides whether a TV pairing slot index may be chosen.
 */
package app.welberia.client.service

import app.welberia.client.service.api.ServiceAccount
import app.welberia.client.service.api.ServiceAdminAccount
import app.welberia.client.service.api.ServiceAdminNode
import app.welberia.client.service.api.ServiceAuditEvent
import app.welberia.client.service.api.ServiceCampaign
import app.welberia.client.service.api.ServiceDevices
import app.welberia.client.service.api.ServiceNode
import app.welberia.client.service.api.ServiceNodeCountry
import app.welberia.client.service.api.ServicePromotion
import app.welberia.client.service.api.ServicePromotionStats
import app.welberia.client.service.api.ServiceTvLookup
import app.welberia.client.service.api.ServiceVLook
import app.welberia.client.service.pairing.TvPairingView
import app.welberia.client.service.provision.ManagedNodeAutomaticTrust
import app.welberia.client.service.provision.ManagedNodeStep
import app.welberia.client.service.provision.ManagedNodeSummary
import app.welberia.client.service.provision.ManagedNodeTrust
import app.welberia.client.vpn.VpnState
import java.time.Instant

/**
 * Each panel has its own open, busy and error fields, separate from the screen-wide busy and
 * errorCode, so one panel's progress or failure does not overwrite another's. For example, audit
 * paging tracks auditBusy, auditLoadingMore, auditNextCursor and auditErrorCode apart from
 * managementBusy. Errors and notices are kept as String codes or messages rather than exceptions.
 * Nullable fields start as null until they are filled in.
 */
data class ServiceUiState(
    val phase: ServicePhase = ServicePhase.Loading,
    val tvPairingOpen: Boolean = false,
    val tvPairing: TvPairingView? = null,
    val phonePairing: PhoneTvPairingState? = null,
    val account: ServiceAccount? = null,
    val nodes: List<ServiceNode> = emptyList(),
    val adminNodes: List<ServiceAdminNode> = emptyList(),
    val countryNodeId: String? = null,
    val countryMetadata: ServiceNodeCountry? = null,
    val countryBusy: Boolean = false,
    val countrySaved: Boolean = false,
    val countryError: String? = null,
    val catalogRefreshing: Boolean = false,
    val catalogUpdatedAt: Instant? = null,
    val requests: List<ServiceAccount> = emptyList(),
    val administrator: Boolean = false,
    val busy: Boolean = false,
    val errorCode: String? = null,
    val noticeCode: String? = null,
    val passwordEpoch: Long = 0,
    val managedOpen: Boolean = false,
    val managedPending: ManagedNodeSummary? = null,
    val managedTrust: ManagedNodeTrust? = null,
    val managedAutomaticTrust: ManagedNodeAutomaticTrust? = null,
    val managedStep: ManagedNodeStep? = null,
    val preparingConnection: Boolean = false,
    val vpn: VpnState = VpnState(),
    val devicesOpen: Boolean = false,
    val usersOpen: Boolean = false,
    val selectedUserId: String? = null,
    val ownDevices: ServiceDevices? = null,
    val ownDeviceId: String? = null,
    val adminAccounts: List<ServiceAdminAccount> = emptyList(),
    val selectedAccountDevices: ServiceDevices? = null,
    val managementBusy: Boolean = false,
    val auditOpen: Boolean = false,
    val auditEntries: List<ServiceAuditEvent> = emptyList(),
    val auditNextCursor: String? = null,
    val auditBusy: Boolean = false,
    val auditLoadingMore: Boolean = false,
    val auditErrorCode: String? = null,
    val auditLimitReached: Boolean = false,
    val vlookOpen: Boolean = false,
    val vlookBusy: Boolean = false,
    val vlookError: String? = null,
    val vlook: ServiceVLook? = null,
    val promotionsOpen: Boolean = false,
    val promotionsBusy: Boolean = false,
    val promotionsError: String? = null,
    val promotionsNotice: String? = null,
    val promotion: ServicePromotion? = null,
    val campaigns: List<ServiceCampaign> = emptyList(),
    val promotionStats: List<ServicePromotionStats> = emptyList()
)

internal fun tvPairingSlotAvailable(lookup: ServiceTvLookup, index: Int, now: Instant): Boolean {
    val devices = lookup.devices
    // Indexes beyond either the device limit or the slot list are unavailable.
    if (index < 0 || index >= devices.deviceLimit || index >= devices.slots.size) return false
    val selected = devices.slots[index]
    // A slot bound to this same device and key stays available. A used, empty slot frees at
    // nextReplacementAt, or at once if none is set. A fresh slot is offered only when no used,
    // empty slot remains.
    return when {
        selected.deviceId == lookup.deviceId && selected.publicKey == lookup.publicKey -> true
        selected.deviceId.isNotEmpty() -> false
        selected.used -> devices.nextReplacementAt?.let { !now.isBefore(it) } ?: true
        else -> devices.slots.take(devices.deviceLimit).none { it.used && it.deviceId.isEmpty() }
    }
}
