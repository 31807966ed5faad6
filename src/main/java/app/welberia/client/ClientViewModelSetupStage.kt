/*
 * Turns a setup provisioning stage into the progress label, skipping calls whose generation is no
 * longer epoch.
 */
package app.welberia.client

import app.welberia.client.provision.ProvisionStage

import kotlinx.coroutines.flow.update

internal fun ClientViewModel.applySetupStage(generation: Long, stage: ProvisionStage) {
    if (generation != epoch) return
    mutable.update { it.copy(progress = ClientViewModel.stageLabel(stage)) }
}
