/*
 * The administrator's wizard for adding a service node on a VPS over SSH. The first step sends only
 * the address, which probes the host key; the fingerprint it returns (managedAutomaticTrust, or
 * managedTrust for a prepared draft) is shown for confirmation and sent back with the root
 * password. A saved but unfinished node (managedPending) is continued with the password alone, and
 * an activated one is finished with FinishManagedNode. managedStep shows the running step. The
 * password is held only in this composition and cleared after every submission.
 */
package app.welberia.client.service.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import app.welberia.client.provision.SshTarget
import app.welberia.client.service.ServiceAction
import app.welberia.client.service.ServiceUiState
import app.welberia.client.service.provision.ManagedNodeAutomaticTrust
import app.welberia.client.service.provision.ManagedNodePhase
import app.welberia.client.service.provision.ManagedNodeStep

/**
 * Derives its mode from state on every recomposition. With no saved node and no fingerprint it is
 * probing, and only the address is asked for. Once a fingerprint is known it shows that
 * fingerprint with a password field. With an unfinished saved node it asks only for the password.
 * With an activated saved node it offers only Finish.
 */
@Composable
internal fun ManagedNodeWizard(state: ServiceUiState, television: Boolean, onAction: (ServiceAction) -> Unit) {
    val pending = state.managedPending
    val trust = state.managedTrust
    // "Edit address" hides the offered fingerprint until a new one arrives.
    var dismissed by remember { mutableStateOf<ManagedNodeAutomaticTrust?>(null) }
    // The check uses !=, so only a value equal to the one the user dismissed stays hidden. Any
    // different automatic trust that arrives later is shown again.
    val automaticTrust = state.managedAutomaticTrust?.takeIf { it != dismissed }
    // Keyed on passwordEpoch, so a new epoch resets the address to the saved draft's IP, or to
    // empty when there is none. Between epochs, rememberSaveable keeps the typed address across
    // configuration changes.
    var address by rememberSaveable(state.passwordEpoch) { mutableStateOf(pending?.draft?.target?.ip.orEmpty()) }
    // Plain remember, not rememberSaveable, so the password is never written into saved instance
    // state. A new passwordEpoch also resets it to empty.
    var password by remember(state.passwordEpoch) { mutableStateOf("") }
    // A saved node keeps the fingerprint it was set up with.
    val fingerprint = if (pending == null) trust?.fingerprint ?: automaticTrust?.fingerprint else null
    // True only at the first step: no saved node and no fingerprint from either a prepared draft
    // or an automatic probe.
    val probing = pending == null && fingerprint == null
    // Copies the password into a CharArray before the field is cleared, so the action receives the
    // secret while the visible field is empty right away.
    fun submit() {
        val secret = password.toCharArray()
        password = ""
        // A prepared draft with no saved node uses ProvisionManagedNode with the draft's own
        // fingerprint. Every other case targets, in order, the saved draft, then the probed
        // target, then the trimmed typed address. While probing the password field is hidden, so
        // the secret is empty and the fingerprint is null. For a saved node the fingerprint is
        // also null.
        if (trust != null && pending == null) onAction(ServiceAction.ProvisionManagedNode(trust.draft, secret, trust.fingerprint))
        else onAction(ServiceAction.ProvisionManagedNodeAutomatically(pending?.draft?.target ?: automaticTrust?.target ?: SshTarget(address.trim()), secret, fingerprint))
    }
    ServiceColumn(television) {
        TextButton({ onAction(ServiceAction.CloseManagedNode) }, Modifier.heightIn(min = 48.dp).testTag("managed-back"), content = ServiceScreenLabels.backToServersLabel)
        Text(tr("Новый сервер", "New server"), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
        Text(
            tr(
                "Мастер подключится к VPS по SSH, установит узел и зарегистрирует его в каталоге управления.",
                "The wizard connects to the VPS over SSH, installs the node and registers it in the management catalog.",
            ),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The error line shows errorCode through messageFor and takes precedence visually over the
        // step text drawn below it.
        state.errorCode?.let { Text(messageFor(it), color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("managed-error")) }
        state.managedStep?.let { step ->
            if (step != ManagedNodeStep.Complete && state.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            Text(
                when (step) {
                    ManagedNodeStep.CheckingAccess -> tr("Проверяем доступ…", "Checking access…")
                    ManagedNodeStep.Connecting -> tr("Подключаемся к серверу…", "Connecting to the server…")
                    ManagedNodeStep.Preparing -> tr("Устанавливаем узел…", "Installing the node…")
                    ManagedNodeStep.Registering -> tr("Регистрируем узел…", "Registering the node…")
                    ManagedNodeStep.Activating -> tr("Запускаем узел…", "Starting the node…")
                    ManagedNodeStep.Complete -> tr("Сервер готов", "The server is ready")
                },
                modifier = Modifier.testTag("managed-step"),
            )
        }
        // A saved node shows its name and endpoint, with a hint chosen by phase: activated nodes
        // are told publishing is separate, anything else asks for the root password.
        pending?.let {
            Text("${it.draft.name} · ${it.draft.endpoint}", style = MaterialTheme.typography.titleMedium)
            Text(
                if (it.phase == ManagedNodePhase.Activated) {
                    tr("Сервер зарегистрирован. Публикация пользователям — отдельный шаг.", "The server is registered. Publishing to users is a separate step.")
                } else {
                    tr("Настройка не завершена. Введите пароль root, чтобы продолжить.", "Setup is not finished. Enter the root password to continue.")
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // An activated node gets only the Finish button. The labelled return leaves the column
        // here, so the address, fingerprint, password and submit controls are never composed for
        // it.
        if (pending?.phase == ManagedNodePhase.Activated) {
            Button({ onAction(ServiceAction.FinishManagedNode) }, Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("managed-finish"), !state.busy) {
                Text(tr("Готово", "Finish"))
            }
            return@ServiceColumn
        }
        // Each edit is trimmed and cut to 15 characters, the length of the longest dotted IPv4
        // address such as 255.255.255.255. The field is editable only while probing, so it freezes
        // once a fingerprint is shown.
        OutlinedTextField(
            address,
            { address = it.trim().take(15) },
            Modifier.fillMaxWidth().testTag("managed-address"),
            enabled = probing && !state.busy,
            label = { Text(tr("IP-адрес VPS", "VPS IP address")) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
        )
        // Edit address appears only for a probed fingerprint, not for a prepared draft's. Pressing
        // it sets dismissed, which hides the fingerprint, makes probing true again and unlocks the
        // address field.
        fingerprint?.let {
            Text(tr("Сверьте отпечаток ключа сервера с консолью VPS:", "Compare the server key fingerprint with the VPS console:"))
            Text(it, fontFamily = FontFamily.Monospace, modifier = Modifier.testTag("managed-fingerprint"))
            if (automaticTrust != null) TextButton({ dismissed = automaticTrust }, Modifier.heightIn(min = 48.dp),
                content = ManagedNodeWizardLabels.editAddressLabel)
        }
        // The password field appears only after probing, that is, with a fingerprint on screen or
        // for an unfinished saved node. Input is capped at 256 characters.
        if (!probing) OutlinedTextField(
            password,
            { password = it.take(256) },
            Modifier.fillMaxWidth().testTag("managed-password"),
            enabled = !state.busy,
            label = ManagedNodeWizardLabels.rootPasswordLabel,
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        )
        // While probing the button needs a non-blank address. Afterwards it needs a non-empty
        // password, which is not trimmed, so spaces alone count.
        Button(
            ::submit,
            Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("managed-submit"),
            !state.busy && if (probing) address.isNotBlank() else password.isNotEmpty(),
        ) {
            // The label follows the same order as submit: probing checks the server, a saved node
            // continues setup, and otherwise a fingerprint is trusted and installation starts.
            Text(
                when {
                    probing -> tr("Проверить сервер", "Check server")
                    pending != null -> tr("Продолжить настройку", "Continue server setup")
                    else -> tr("Доверять и установить", "Trust and install")
                },
            )
        }
    }
}
