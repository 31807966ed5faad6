/*
 * Runs one server setup for the UI by turning the form input into an SSH target, preparing a
 * device enrollment and passing both to the repository's setup call. Progress stages and each of
 * the three results are written to the view model's state only while `generation` still equals
 * `viewModel.epoch`, so a run that a newer one has replaced drops its updates. Cancellation ends
 * the run with no message, and any other exception becomes a generic error. The `finally` block
 * always runs last, whatever the outcome.
 */
package app.welberia.client

import androidx.lifecycle.viewModelScope
import app.welberia.client.model.ManagedServer
import app.welberia.client.model.WelbeRiaProfile
import app.welberia.client.provision.ProvisionResult
import app.welberia.client.provision.ProvisionStage
import app.welberia.client.provision.SetupRequest
import app.welberia.client.provision.SshTarget
import app.welberia.client.ui.HostTrustUi
import app.welberia.client.ui.UiAction
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * `generation` is the view model epoch at the time this run was created, and every UI write below
 * is compared against it.
 */
internal class SetupRunner(private val input: UiAction.Setup, private val viewModel: ClientViewModel, private val generation: Long) {
    suspend fun execute(scope: CoroutineScope) {
        try {
            val target = SshTarget(
                ip = input.ip,
                port = input.port.toIntOrNull() ?: 0,
                user = input.user,
            )
            target.validate()
            val existing = viewModel.store.getManagementForTarget(target.ip, target.port)
            // An existing management record keeps its id; otherwise the id is `target.serverId`
            // with every ':' turned into '-', so "a:b" gives "a-b".
            val serverId = existing?.id ?: target.serverId.replace(':', '-')
            // The device name is "phone-" plus the first 18 of the UUID's 36 characters.
            val enrollment = viewModel.store.prepareEnrollment(serverId, "phone-" + UUID.randomUUID().toString().take(18))
            when (val result = viewModel.repository.setup(
                SetupRequest(target, input.password, enrollment.deviceName, enrollment.publicKeyHex, existing?.hostFingerprint),
            ) { stage: ProvisionStage ->
                viewModel.viewModelScope.launch {
                    // The epoch is checked when the launched coroutine runs, not when the stage
                    // was reported, so late stages from a replaced run are dropped.
                    viewModel.applySetupStage(generation, stage)
                }
            }) {
                is ProvisionResult.NeedsHostTrust -> if (generation == viewModel.epoch) {
                    // The result is kept so a later trust decision can use it, and the dialog
                    // shows its fingerprint.
                    viewModel.pendingTrust = result
                    viewModel.mutable.update { it.copy(trust = HostTrustUi(target.ip, target.port, result.fingerprint), sensitiveEpoch = it.sensitiveEpoch + 1) }
                }
                is ProvisionResult.Failed -> if (generation == viewModel.epoch) viewModel.report(ClientViewModel.errorLabel(result.code.code))
                is ProvisionResult.Ready -> {
                    // On cancellation this throws `CancellationException`, which the empty catch
                    // swallows without reporting anything.
                    scope.ensureActive()
                    if (generation == viewModel.epoch) {
                        val profile = WelbeRiaProfile.fromEnrollment(
                            enrollment,
                            result.profile.endpointHost,
                            result.profile.endpointPort,
                            result.profile.sourceIpv4,
                            result.profile.serverPublicKeyHex,
                            result.profile.headerProtectionKeyHex,
                            result.profile.dns,
                            result.profile.protocol,
                        ).copy(name = "Мой VPS")
                        // The management record is saved before the enrollment is completed, with
                        // a second cancellation check between the two steps.
                        viewModel.store.saveManagement(existing ?: ManagedServer(serverId, "Мой VPS", target.ip, target.port, target.user))
                        scope.ensureActive()
                        viewModel.store.completeEnrollment(enrollment.id, profile)
                        if (generation == viewModel.epoch) viewModel.mutable.update {
                            it.copy(selectedId = profile.id, notice = "Сервер настроен. Можно подключаться.", error = null, sensitiveEpoch = it.sensitiveEpoch + 1)
                        }
                    }
                }
            }
        } catch (e: CancellationException) {
        } catch (e: Exception) {
            // Input that fails `validate` also ends up here.
            if (generation == viewModel.epoch) viewModel.report("Не удалось завершить настройку. Проверьте адрес, доступ SSH и повторите попытку.")
        } finally {
            // Wipe the SSH password and clear the progress state whatever the outcome.
            input.password.fill('\u0000')
            if (generation == viewModel.epoch) viewModel.mutable.update { it.copy(busy = false, progress = null) }
        }
    }
}
