/*
 * Renders the two sides of pairing a TV with a phone, plus the bitmap helper that draws the TV's
 * QR code. The TV side, TvPairingScreen, turns a TvPairingDisplay phase into a status panel. On a
 * television it also moves keyboard focus whenever the phase changes. The phone side,
 * PhonePairingScreen, runs through three steps: scanning with the camera, confirming the displayed
 * code, and picking a device slot. Neither screen holds pairing state of its own. Every action is
 * handed back through callbacks, and the next display model arrives from the caller.
 */
package app.welberia.client.service.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.welberia.client.model.StrictJson
import app.welberia.client.service.pairing.ServiceTvQrCodec
import app.welberia.client.ui.Wordmark
import app.welberia.client.ui.scanner.CameraPermissionGate
import app.welberia.client.ui.scanner.ScannerPage

/**
 * Reads the payload's "origin" field and passes it with the payload to ServiceTvQrCodec.normalize,
 * then encodes the result as a QR bit matrix requested at 640 by 640. runCatching turns any
 * failure into null, whether a parse error, a missing origin, a normalize rejection or an encoder
 * exception. The TV screen shows its error text in that case.
 */
fun servicePairingQr(payload: String): android.graphics.Bitmap? = runCatching {
    val expected = StrictJson.parse(payload, 2048).get("origin").asString
    val normalized = ServiceTvQrCodec.normalize(payload, expected)
    val bits = com.google.zxing.MultiFormatWriter().encode(normalized, com.google.zxing.BarcodeFormat.QR_CODE, 640, 640)
    // Walks the matrix row by row, taking x = index % width and y = index / width. With width 640,
    // index 1281 maps to x 1, y 2. Set modules become opaque black and the rest opaque white.
    val pixels = IntArray(bits.width * bits.height) { index -> if (bits[index % bits.width, index / bits.width]) 0xFF000000.toInt() else 0xFFFFFFFF.toInt() }
    android.graphics.Bitmap.createBitmap(pixels, bits.width, bits.height, android.graphics.Bitmap.Config.ARGB_8888)
}.getOrNull()

@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun TvPairingScreen(
    model: TvPairingDisplay,
    television: Boolean,
    onRetry: () -> Unit,
    onBack: () -> Unit,
) {
    // One requester per button lets the effect below pick which button gets TV focus.
    val retryFocus = remember { FocusRequester() }
    val backFocus = remember { FocusRequester() }
    val inputModeManager = LocalInputModeManager.current
    // Keyed on both inputs, so the effect reruns on every phase change, not only on first
    // composition.
    LaunchedEffect(television, model.phase) {
        if (television) {
            // Forcing keyboard input mode makes the focus highlight visible on a remote-driven
            // screen. The one-frame wait lets the focusRequester modifiers attach before
            // requestFocus runs. During Loading, focus goes to Back because Retry is disabled in
            // that phase.
            inputModeManager.requestInputMode(InputMode.Keyboard)
            withFrameNanos {}
            (if (model.phase == TvPairingPhase.Loading) backFocus else retryFocus).requestFocus()
        }
    }
    // The bitmap is regenerated only when the payload string changes. A null payload gives a null
    // bitmap and never calls the encoder.
    val qr = remember(model.qrPayload) { model.qrPayload?.let(::servicePairingQr) }
    // Built once as lambdas so the same content can be placed side by side on a TV or stacked on a
    // phone.
    val info: @Composable () -> Unit = {
        Wordmark(television)
        Text(tr("Войти через телефон", "Sign in with your phone"), style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.SemiBold)
        Text(tr("Откройте WelbeRia на телефоне:\nАккаунт → Подключить телевизор.\nОтсканируйте QR и сверьте код.", "Open WelbeRia on your phone:\nAccount → Connect a TV.\nScan the QR and compare the code."), style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // Disabled only while Loading, which keeps retries from overlapping a request already
            // in flight.
            OutlinedButton(onRetry, Modifier.heightIn(min = 48.dp).focusRequester(retryFocus).testTag("tv-pairing-retry"), enabled = model.phase != TvPairingPhase.Loading) { Text(tr("Повторить", "Retry")) }
            OutlinedButton(onBack, Modifier.heightIn(min = 48.dp).focusRequester(backFocus).testTag("tv-pairing-back")) { Text(tr("Назад", "Back")) }
        }
    }
    // Exactly one branch shows per phase, and the `when` covers every TvPairingPhase value.
    val status: @Composable () -> Unit = {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            when (model.phase) {
                TvPairingPhase.Loading -> { CircularProgressIndicator(); Text(tr("Готовим вход…", "Preparing sign-in…")) }
                TvPairingPhase.Ready -> {
                    // Ready still falls back to an error line unless the bitmap exists and the
                    // code is exactly eight digits. For example, "1234567" (seven digits) or "1234
                    // 5678" fails the check.
                    if (qr != null && model.code?.matches(Regex("[0-9]{8}")) == true) {
                        // The white background and padding keep a light quiet zone around the
                        // code, whatever the theme's surface colour is.
                        Image(qr.asImageBitmap(), tr("QR-код для входа", "Sign-in QR code"), Modifier.size(if (television) 260.dp else 230.dp).background(Color.White).padding(12.dp).testTag("tv-pairing-qr"))
                        Text(model.code.orEmpty(), Modifier.testTag("tv-pairing-code"), style = MaterialTheme.typography.headlineLarge)
                        Text(tr("Код действует 5 минут", "Code valid for 5 minutes"), color = MaterialTheme.colorScheme.onSurfaceVariant)
                    } else Text(tr("Не удалось показать код. Повторите попытку.", "Could not display the code. Retry."), color = MaterialTheme.colorScheme.error)
                }
                // A message from the model takes precedence over the generic text.
                TvPairingPhase.Error -> Text(model.error ?: tr("Не удалось начать подключение.", "Could not start pairing."), color = MaterialTheme.colorScheme.error)
                TvPairingPhase.Expired -> { Text(tr("Срок кода истёк", "Code expired"), style = MaterialTheme.typography.headlineSmall); Text(tr("Нажмите «Повторить», чтобы получить новый.", "Choose Retry to get a new code.")) }
                TvPairingPhase.Success -> Text(tr("Устройство подключено", "Device connected"))
            }
        }
    }
    // On a TV, the instructions scroll in a flexible left column and the status sits in a fixed
    // 300 dp box. Elsewhere, a single scrolling column stacks both.
    if (television) {
        Row(Modifier.fillMaxSize().padding(horizontal = 56.dp, vertical = 36.dp).testTag("tv-pairing"), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(48.dp)) {
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(24.dp), horizontalAlignment = Alignment.Start) { info() }
            Box(Modifier.width(300.dp), contentAlignment = Alignment.Center) { status() }
        }
    } else Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp).testTag("tv-pairing"),
        verticalArrangement = Arrangement.spacedBy(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) { info(); status() }
}

/**
 * onManageDevices defaults to a no-op, so callers that offer no device manager can omit it.
 */
@Composable
internal fun PhonePairingScreen(
    model: PhonePairingDisplay,
    onSlotSelected: (Int) -> Unit,
    onApprove: () -> Unit,
    onBack: () -> Unit,
    normalizeScan: (String) -> String,
    onScanned: (String) -> Unit,
    onScanError: (String) -> Unit,
    onManageDevices: () -> Unit = {},
) {
    Column(
        Modifier.fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp)
            .testTag("phone-pairing"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(tr("Подключить TV", "Connect TV"), style = MaterialTheme.typography.headlineSmall)
        when (model.phase) {
            PhonePairingPhase.Scanning -> {
                Text(tr("Наведите камеру на QR-код телевизора.", "Point the camera at the TV QR code."))
                // If the camera is unavailable, the fixed key "camera_settings_unavailable" goes
                // through the same onScanError path as scanner errors.
                CameraPermissionGate(
                    onSettingsUnavailable = { onScanError("camera_settings_unavailable") },
                    content = {
                        Box(Modifier.fillMaxWidth().height(300.dp), contentAlignment = Alignment.TopStart) {
                            ScannerPage(onScanned, onScanError, normalizeScan = normalizeScan)
                        }
                    },
                )
            }
            // Busy reuses the confirm layout but disables the slot radios and the Connect button
            // and adds a spinner. The user sees what is being submitted but cannot change it.
            PhonePairingPhase.Confirm, PhonePairingPhase.Busy -> {
                Text(model.deviceName, style = MaterialTheme.typography.titleMedium)
                Surface(shape = MaterialTheme.shapes.large, color = MaterialTheme.colorScheme.surfaceContainer) {
                    Column(Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(tr("Код должен совпадать с экраном TV", "The code must match the TV screen"), color = MaterialTheme.colorScheme.onSurfaceVariant)
                        Text(model.code, style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.SemiBold)
                    }
                }
                Text(tr("Выберите свободное место устройства", "Choose a free device slot"))
                // Slot labels are one-based, so index 0 is shown as "Slot 1".
                model.slots.forEach { slot ->
                    Row(Modifier.fillMaxWidth().heightIn(min = 48.dp), verticalAlignment = Alignment.CenterVertically) {
                        // A radio can only be chosen for an unoccupied slot during Confirm.
                        // Selection itself is kept by the caller through onSlotSelected.
                        RadioButton(selected = model.selectedSlot == slot.index, onClick = { onSlotSelected(slot.index) }, enabled = !slot.occupied && model.phase == PhonePairingPhase.Confirm)
                        Text(
                            when {
                                // The existing check comes first, so a slot that is both existing
                                // and occupied reads as this TV rather than unavailable.
                                slot.existing -> tr("Место ${slot.index + 1} · этот телевизор", "Slot ${slot.index + 1} · this TV")
                                slot.occupied -> tr("Место ${slot.index + 1} недоступно", "Slot ${slot.index + 1} unavailable")
                                else -> tr("Место ${slot.index + 1} свободно", "Slot ${slot.index + 1} free")
                            },
                        )
                    }
                }
                // `all` is also true for an empty slot list, so a model with no slots shows the
                // no-slot message too.
                if (model.slots.all(PairingSlot::occupied)) {
                    Text(
                        tr(
                            "Нет доступного места. Проверьте лимит и время замены в разделе «Мои устройства».",
                            "No slot is available. Check your limit and replacement time in My devices.",
                        ),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // Offered only in Confirm, so the user cannot leave mid-request while Busy.
                    if (model.phase == PhonePairingPhase.Confirm) {
                        OutlinedButton(onClick = onManageDevices, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("phone-pairing-manage-devices")) {
                            Text(tr("Управлять устройствами", "Manage devices"))
                        }
                    }
                }
                if (model.phase == PhonePairingPhase.Busy) CircularProgressIndicator()
                // Enabled only when all three hold: the phase is Confirm, the selected index
                // belongs to an unoccupied slot, and the code is eight digits. For example, if
                // selectedSlot is 1 and slot 1 is occupied, the button stays disabled.
                Button(onApprove, Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("phone-pairing-approve"), enabled = model.phase == PhonePairingPhase.Confirm && model.slots.any { !it.occupied && it.index == model.selectedSlot } && model.code.matches(Regex("[0-9]{8}"))) { Text(tr("Подключить", "Connect")) }
            }
            // The model's message is preferred over the generic failure text.
            PhonePairingPhase.Error -> Text(model.error ?: tr("Не удалось подключить устройство.", "Could not connect the device."), color = MaterialTheme.colorScheme.error)
            PhonePairingPhase.Expired -> Text(tr("Срок кода истёк. Начните заново на телевизоре.", "The code expired. Start again on the TV."))
            PhonePairingPhase.Success -> Text(tr("Устройство подключено", "Device connected"))
        }
        // Scan errors appear under the scanner. The Error phase already prints model.error itself,
        // so this line is limited to Scanning to avoid showing it twice.
        if (model.phase == PhonePairingPhase.Scanning && model.error != null) Text(model.error, color = MaterialTheme.colorScheme.error)
        // Back is shown in every phase.
        OutlinedButton(onBack, Modifier.heightIn(min = 48.dp).testTag("phone-pairing-back")) {
            Text(tr("Назад", "Back"))
        }
    }
}
