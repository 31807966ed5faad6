/*
 * Bundles the profile list, app settings and VPN state into one triple, the value
 * ClientViewModelStateCollector receives.
 */
package app.welberia.client

import app.welberia.client.model.AppSettings
import app.welberia.client.model.ProfileSummary
import app.welberia.client.vpn.VpnState

@Suppress("ktlint:standard:filename")
internal fun combineClientState(
    profiles: List<ProfileSummary>,
    settings: AppSettings,
    vpn: VpnState,
): Triple<List<ProfileSummary>, AppSettings, VpnState> = Triple(profiles, settings, vpn)
