/*
 * All vault data in one value: profiles, pending enrollments, managed servers, settings and the
 * last profile id, defaulting to empty lists and version 1.
 */
package app.welberia.client.storage

import app.welberia.client.model.AppSettings
import app.welberia.client.model.ManagedServer
import app.welberia.client.model.PendingEnrollment
import app.welberia.client.model.WelbeRiaProfile

data class VaultState(
    val version: Int = 1,
    val profiles: List<WelbeRiaProfile> = emptyList(),
    val pending: List<PendingEnrollment> = emptyList(),
    val management: List<ManagedServer> = emptyList(),
    val settings: AppSettings = AppSettings(),
    val lastProfileId: String? = null,
)
