package app.welberia.client.ui

import app.welberia.client.model.ProfileSummary
import app.welberia.client.vpn.VpnState

/** Immutable UI snapshot. */
data class ClientUiState(
    val profiles: List<ProfileSummary> = emptyList(),
    val selectedId: String? = null,
    val theme: String = "system",
    val vpn: VpnState = VpnState(),
    val loaded: Boolean = false,
    val busy: Boolean = false,
    val progress: String? = null,
    val notice: String? = null,
    val error: String? = null,
    val trust: HostTrustUi? = null,
    val sensitiveEpoch: Int = 0,
    val pairing: PairingUi? = null,
    val pairingOfferEndpoint: String? = null,
    val pairingPhone: PairingPhoneUi? = null,
)
