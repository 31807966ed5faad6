/*
 * Turns an authorize provisioning stage into the progress label.
 */
package app.welberia.client

import app.welberia.client.provision.ProvisionStage

import kotlinx.coroutines.flow.update

internal fun ClientViewModel.applyAuthorizeStage(generation: Long, stage: ProvisionStage) {
    // An older generation means epoch moved on, so its progress is dropped.
    if (generation != epoch) return
    mutable.update { it.copy(progress = ClientViewModel.stageLabel(stage)) }
}
