/*
 * Folds each combined triple of profiles, settings and VPN state into the view model's mutable
 * state. It checks the selected profile against the new list on every emission.
 */
package app.welberia.client

import app.welberia.client.model.AppSettings
import app.welberia.client.model.ProfileSummary
import app.welberia.client.vpn.VpnState

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class ClientViewModelStateCollector(
    private val viewModel: ClientViewModel,
) : FlowCollector<Triple<List<ProfileSummary>, AppSettings, VpnState>> {
    override suspend fun emit(value: Triple<List<ProfileSummary>, AppSettings, VpnState>) {
        val (profiles, settings, vpn) = value
        // update reruns this lambda if another writer changed the state, so the selection is
        // always derived from the latest state. Example: selected "b" was deleted and the VPN runs
        // "c", which is listed, so "c" becomes selected. An empty list gives null.
        viewModel.mutable.update { state ->
            // Keep the current selection if it still exists, else follow the VPN profile, else take the first one.
            val selectedId = state.selectedId?.takeIf { selected -> profiles.any { it.id == selected } }
                ?: vpn.profileId?.takeIf { selected -> profiles.any { it.id == selected } }
                ?: profiles.firstOrNull()?.id
            // Theme is copied from settings each time, so a settings change alone rewrites the
            // state.
            state.copy(profiles = profiles, selectedId = selectedId, theme = settings.theme, vpn = vpn)
        }
    }
}
