/*
 * Renders the full-screen pairing flow in one of two branches. When tvPairingOpen is set, the
 * device shows its own pairing request as a QR code and display code. Otherwise it shows the
 * phone-side flow, which scans a TV code, lets the user pick a device slot and then approves. Both
 * branches turn raw stage, phase and error values from ServiceUiState into display phases and pass
 * plain display objects to TvPairingScreen or PhonePairingScreen. Every user intent goes back out
 * as a ServiceAction through onAction, and no state is kept here.
 */
package app.welberia.client.service.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.welberia.client.BuildConfig
import app.welberia.client.service.ServiceAction
import app.welberia.client.service.ServiceUiState
import app.welberia.client.service.pairing.ServiceTvQrCodec
import app.welberia.client.service.pairing.TvPairingStage
import app.welberia.client.service.tvPairingSlotAvailable
import java.time.Instant

/**
 * Stateless composable that redraws entirely from state. The television flag is only forwarded to
 * the TV screen.
 */
@Composable
fun ServicePairingContent(
    state: ServiceUiState,
    television: Boolean,
    onAction: (ServiceAction) -> Unit,
) {
    // Back, the screens' close callbacks and the loading Close button all send this one action, so
    // whichever flow is open is the one that gets closed.
    val closeAction = if (state.tvPairingOpen) ServiceAction.CloseTvPairing else ServiceAction.ClosePhonePairing
    BackHandler { onAction(closeAction) }
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background,
        contentColor = MaterialTheme.colorScheme.onBackground,
    ) {
        // The insets padding keeps all content clear of system bars and display cutouts.
        Box(modifier = Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing)) {
            if (state.tvPairingOpen) {
                val pairing = state.tvPairing
                // Expiry is checked first, so an expired or cancelled error wins over any stage.
                // For example, stage WAITING with error "pairing_expired" shows Expired, not
                // Ready. A null pairing or an unmatched stage falls through to Loading.
                val phase = when {
                    pairing?.stage == TvPairingStage.EXPIRED ||
                        pairing?.error == "pairing_expired" ||
                        pairing?.error == "pairing_cancelled" -> TvPairingPhase.Expired

                    pairing?.stage == TvPairingStage.WAITING -> TvPairingPhase.Ready
                    pairing?.stage == TvPairingStage.COMPLETE -> TvPairingPhase.Success
                    pairing?.stage == TvPairingStage.RETRY -> TvPairingPhase.Error
                    else -> TvPairingPhase.Loading
                }
                // A QR payload exists only in the Ready phase and only when a requestId is
                // present. The request id is encoded together with the fixed service address, so
                // no code is drawn while loading, after an error or after expiry.
                TvPairingScreen(
                    model = TvPairingDisplay(
                        phase = phase,
                        qrPayload = pairing?.requestId
                            ?.takeIf { phase == TvPairingPhase.Ready }
                            ?.let { ServiceTvQrCodec.encode(BuildConfig.CONTROL_BASE_URL, it) },
                        code = pairing?.displayCode,
                        error = pairing?.error.localizedPairingMessage(),
                    ),
                    television = television,
                    onRetry = { onAction(ServiceAction.RetryTvPairing) },
                    onBack = { onAction(closeAction) },
                )
                // Returning from the Box lambda skips the phone branch entirely.
                return@Box
            }
            // With no phone pairing state, only the empty surface is drawn, but Back still closes
            // the flow.
            val pairing = state.phonePairing ?: return@Box
            val lookup = pairing.lookup
            // The phase string is checked before the error, so phase "confirm" with error
            // "conflict" stays Confirm and shows the conflict text inside it. The error decides
            // between Expired and the generic Error only when the phase matches none of the known
            // strings. "loading" maps to null, which marks the spinner view below.
            val phase = when {
                pairing.phase == "approving" -> PhonePairingPhase.Busy
                pairing.phase == "success" -> PhonePairingPhase.Success
                pairing.phase == "scanning" -> PhonePairingPhase.Scanning
                pairing.phase == "confirm" -> PhonePairingPhase.Confirm
                pairing.phase == "loading" -> null
                pairing.error == "pairing_expired" || pairing.error == "pairing_cancelled" -> PhonePairingPhase.Expired
                else -> PhonePairingPhase.Error
            }
            // While the request is being checked, a spinner and a Close button replace the whole
            // screen.
            if (phase == null) {
                Column(
                    modifier = Modifier.padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    CircularProgressIndicator()
                    Text(tr("Проверяем запрос телевизора…", "Checking the TV request…"))
                    OutlinedButton(onClick = { onAction(closeAction) }) { Text(tr("Закрыть", "Close")) }
                }
                return@Box
            }
            Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
                // The weight gives the pairing screen the remaining height, so the Retry button
                // below it stays on screen.
                Box(modifier = Modifier.weight(1f)) {
                    // Only the first deviceLimit slots are shown, and each index matches its
                    // position in the lookup list. For example, with five slots and deviceLimit 3,
                    // indexes 0 to 2 appear. A slot counts as occupied when tvPairingSlotAvailable
                    // rejects it at the current instant, which is read on every recomposition.
                    // existing needs both deviceId and publicKey to match the lookup. With no
                    // lookup, the slot list is empty and the name and code are empty strings. The
                    // scanner normalizes scanned text against the same service address used for
                    // encoding.
                    PhonePairingScreen(
                        model = PhonePairingDisplay(
                            phase = phase,
                            deviceName = lookup?.deviceName.orEmpty(),
                            code = lookup?.displayCode.orEmpty(),
                            slots = lookup?.devices?.slots?.take(lookup.devices.deviceLimit)
                                ?.mapIndexed { index, slot ->
                                    PairingSlot(
                                        index = index,
                                        occupied = !tvPairingSlotAvailable(lookup, index, Instant.now()),
                                        existing = slot.deviceId == lookup.deviceId && slot.publicKey == lookup.publicKey,
                                    )
                                }.orEmpty(),
                            selectedSlot = pairing.selectedSlot,
                            error = pairing.error.localizedPairingMessage(),
                        ),
                        onSlotSelected = { onAction(ServiceAction.SelectTvSlot(it)) },
                        onApprove = { onAction(ServiceAction.ApproveTvPairing) },
                        onBack = { onAction(closeAction) },
                        normalizeScan = { ServiceTvQrCodec.normalize(it, BuildConfig.CONTROL_BASE_URL) },
                        onScanned = { onAction(ServiceAction.ScanTvPairing(it)) },
                        onScanError = { onAction(ServiceAction.TvScanError(it)) },
                        onManageDevices = { onAction(ServiceAction.ManageDevicesFromPairing) },
                    )
                }
                // Retry appears only in the generic Error phase. Expired gets no button here, and
                // its message asks the user to refresh the TV code instead.
                if (phase == PhonePairingPhase.Error) {
                    OutlinedButton(
                        onClick = { onAction(ServiceAction.RetryPhonePairing) },
                        modifier = Modifier.padding(20.dp).fillMaxWidth(),
                    ) { Text(tr("Повторить", "Retry")) }
                }
            }
        }
    }
}

/**
 * Maps a camera or service error code to user text, with each code given as a Russian and English
 * pair passed to tr. Several codes share one message, for example "invalid_origin" and
 * "invalid_invitation". Any unmatched code falls back to the generic retry text.
 */
@Composable
private fun String?.localizedPairingMessage(): String? = when (this) {
    // A null error stays null so the screens show no message; without this branch a missing error
    // would reach the generic fallback.
    null -> null
    "camera_permission_required" -> tr(
        "Для сканирования нужно разрешение на камеру.",
        "Camera permission is required to scan.",
    )
    "camera_unavailable" -> tr(
        "Камера недоступна на этом устройстве или не удалось её открыть.",
        "The camera is unavailable on this device or could not be opened.",
    )
    "camera_settings_unavailable" -> tr(
        "Не удалось открыть настройки WelbeRia. Откройте настройки приложения вручную.",
        "Could not open WelbeRia settings. Open the app settings manually.",
    )
    "invalid_origin", "invalid_invitation" -> tr(
        "Нужен QR-код входа в WelbeRia с экрана телевизора.",
        "Scan the WelbeRia sign-in code displayed on the TV.",
    )
    "pairing_cancelled", "pairing_expired" -> tr(
        "Срок запроса истёк. Обновите код на TV.",
        "The request expired. Refresh the TV code.",
    )
    "conflict" -> tr("Список устройств изменился. Повторите проверку.", "The device list changed. Check again.")
    "device_limit_reached" -> tr(
        "Все места заняты. Освободите место в разделе «Мои устройства».",
        "All slots are occupied. Free a slot in My devices.",
    )
    "device_identity_conflict" -> tr(
        "На TV уже сохранён другой ключ этого аккаунта. Войдите по почте и паролю; существующий ключ не заменён.",
        "This TV already has a different key for this account. Sign in with email and password; the existing key was preserved.",
    )
    "replacement_cooldown" -> tr(
        "Замена устройства временно недоступна. Попробуйте позже.",
        "Device replacement is temporarily unavailable. Try later.",
    )
    "unauthorized", "forbidden" -> tr(
        "Доступ не подтверждён. Проверьте вход и разрешение аккаунта.",
        "Access was not confirmed. Check your sign-in and account access.",
    )
    "not_found", "unsupported" -> tr(
        "На сервисе ещё не включён вход по QR. Обновите управляющий сервер.",
        "QR sign-in is not available yet. Update the control service.",
    )
    "network_error" -> tr(
        "Нет ответа сервиса. Проверьте сеть и повторите попытку.",
        "The service is not responding. Check your connection and retry.",
    )
    else -> tr(
        "Подключение не завершено. Повторите попытку: сохранённый запрос будет проверен снова.",
        "Pairing is incomplete. Retry to check the saved request.",
    )
}
