/*
 * Shows an update panel whose text and buttons follow the state of an UpdateController. The panel
 * reads that state once per composition and picks one branch to render. Its buttons drive the
 * normal sequence: check leads to Ready with a manifest, download adds an artifact, and install
 * hands that artifact on. Every button runs on the composition's coroutine scope and is disabled
 * while a check, download or verification is in progress. A lifecycle observer cancels the
 * controller's work when the screen stops and when the panel leaves composition.
 */
package app.welberia.client.update

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import app.welberia.client.BuildConfig

import app.welberia.client.service.ui.tr

/**
 * Update check, download and install controls for WelbeRia, driven by an
 * [UpdateController] bound to [controlOrigin].
 */
@Composable
fun WelbeRiaUpdateSection(
    controlOrigin: String,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Coroutines launched through this scope are cancelled when the composable leaves composition.
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    // Because controlOrigin and context are the keys, changing either one discards the old
    // controller and builds a new one.
    val controller = remember(controlOrigin, context) {
        UpdateController(context, controlOrigin, BuildConfig.IS_ADMIN_APP)
    }

    // Stop in-flight work when the screen stops; refresh state on resume.
    DisposableEffect(lifecycleOwner, controller) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) controller.cancel()
            if (event == Lifecycle.Event.ON_RESUME) controller.onResume()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            // The controller is also cancelled here because the panel can leave composition
            // without an ON_STOP event, which would otherwise leave its work running.
            controller.cancel()
        }
    }

    // A local val is needed so that the when branches and the click lambdas can smart-cast to
    // Ready and read its manifest and artifact.
    val state = controller.state
    // Only the three in-progress states count as busy, so from Unavailable, Latest, Ready or a
    // failure state every button stays enabled and the user can retry.
    val busy = state is UpdateUiState.Checking ||
        state is UpdateUiState.Downloading ||
        state is UpdateUiState.Verifying

    Column(modifier) {
        Text(tr("Обновление WelbeRia", "WelbeRia update"))
        when (state) {
            UpdateUiState.Idle ->
                Text(tr("Проверьте наличие новой версии.", "Check whether a new version is available."))
            UpdateUiState.Checking ->
                Text(tr("Проверка обновлений…", "Checking for updates…"))
            UpdateUiState.Unavailable ->
                Text(tr("Проверка обновлений временно недоступна.", "Update check is temporarily unavailable."))
            UpdateUiState.Latest ->
                Text(tr("Установлена последняя версия.", "The latest version is installed."))
            is UpdateUiState.Ready -> {
                Text(tr("Версия ${state.manifest.versionName}", "Version ${state.manifest.versionName}"))
                Spacer(Modifier.height(6.dp))
                Text(state.manifest.releaseNotes)
                when (state.status) {
                    ReadyStatus.PermissionRequired -> Text(tr(
                        "Разрешите установку для WelbeRia в настройках Android, затем вернитесь сюда.",
                        "Allow WelbeRia to install updates in Android settings, then return here.",
                    ))
                    ReadyStatus.PermissionReturned -> Text(tr(
                        "Разрешение включено. Нажмите «Продолжить установку».",
                        "Permission is enabled. Tap “Continue installation”.",
                    ))
                    ReadyStatus.InstallerOpened -> Text(tr(
                        "Открылся системный установщик. Подтвердите установку или вернитесь и нажмите «Продолжить установку».",
                        "The system installer is open. Confirm the update, or return and tap “Continue installation”.",
                    ))
                    // With no pending status there is no extra hint, so only the notes and the
                    // button appear.
                    ReadyStatus.None -> Unit
                }
                Spacer(Modifier.height(6.dp))
                // A null artifact means nothing has been downloaded yet. The else branch can pass
                // state.artifact as non-null because state is a local val.
                if (state.artifact == null) {
                    Button(
                        onClick = { controller.download(scope, state.manifest) },
                        Modifier.defaultMinSize(minHeight = 48.dp),
                        enabled = !busy,
                    ) { Text(tr("Скачать обновление", "Download update")) }
                } else {
                    Button(
                        onClick = { controller.install(scope, state.artifact) },
                        Modifier.defaultMinSize(minHeight = 48.dp),
                        enabled = !busy,
                    ) {
                        // The label reads "Install update" only on the first attempt, when the
                        // status is None and the controller has not recorded a return from the
                        // permission screen. For example, after the user comes back from settings
                        // with PermissionReturned, the same button reads "Continue installation".
                        Text(if (state.status == ReadyStatus.None && !controller.permissionGrantedReturned) {
                            tr("Установить обновление", "Install update")
                        } else tr("Продолжить установку", "Continue installation"))
                    }
                }
            }
            UpdateUiState.DownloadFailed ->
                Text(tr(
                    "Не удалось загрузить обновление или исчерпан лимит временного места. Недавние APK сохраняются 24 часа для системного установщика.",
                    "The update could not be downloaded or the temporary storage limit was reached. Recent APKs are kept for 24 hours for Android's installer.",
                ))
            UpdateUiState.Downloading -> Text(tr("Загрузка обновления…", "Downloading update…"))
            UpdateUiState.Verifying -> Text(tr("Проверка пакета…", "Verifying package…"))
            // This state leaves no install button, so a fresh check is the only way forward.
            UpdateUiState.PackageRejected ->
                Text(tr("Пакет обновления не прошёл проверку. Установка отменена.", "The update package failed verification. Installation was cancelled."))
        }
        Spacer(Modifier.height(8.dp))
        // The check button appears in every state, so it can restart the flow from Ready or from
        // any failure; it is disabled only while busy.
        OutlinedButton(
            onClick = { controller.check(scope) },
            Modifier.defaultMinSize(minHeight = 48.dp),
            enabled = !busy,
        ) { Text(tr("Проверить обновления", "Check for updates")) }
    }
}
