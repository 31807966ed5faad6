/*
 * Shows the camera-dependent content only while the CAMERA runtime permission is held, and
 * otherwise shows an explanation with a request button and a link to the app's system settings
 * page. The permission is read when the state is created, re-read on every resume of the lifecycle
 * owner and re-read after each permission dialog result. The first request launches by itself on
 * entry unless the system says a rationale should be shown. A failure to open settings is reported
 * through the caller's callback.
 */
package app.welberia.client.ui.scanner

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import app.welberia.client.service.ui.tr

@Composable
fun CameraPermissionGate(
    onSettingsUnavailable: () -> Unit,
    content: @Composable () -> Unit,
) {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // Not saveable, because the system check is what counts and it is simply re-read whenever this
    // state is created again.
    var granted by remember { mutableStateOf(context.hasCameraPermission()) }
    // Kept across configuration changes, so the automatic request fires at most once per saved
    // screen: rotating after the dialog does not open it again.
    var requested by rememberSaveable { mutableStateOf(false) }
    // Cleared on dispose so late permission results don't touch the state.
    val active = remember { BooleanArray(1) { true } }

    // Keyed on the owner, so a new owner removes the old observer, registers on the new one and
    // sets active back to true.
    DisposableEffect(owner) {
        active[0] = true
        // A resume catches a permission granted in system settings. An observer added while the
        // owner is already resumed gets ON_RESUME right away.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) granted = context.hasCameraPermission()
        }
        owner.lifecycle.addObserver(observer)
        onDispose {
            active[0] = false
            owner.lifecycle.removeObserver(observer)
        }
    }

    // The boolean result is ignored and the permission is checked again, so granted always matches
    // the system.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { result ->
        if (active[0]) granted = context.hasCameraPermission()
    }
    // Keyed on Unit, so it runs once each time the gate enters composition.
    LaunchedEffect(Unit) {
        if (!granted && !requested) {
            val activity = context.findActivity()
            // Without an Activity the rationale cannot be checked, so the request goes ahead. When
            // a rationale is due, there is no dialog and the explanation UI waits for the user.
            if (activity == null || !activity.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                // Set before launching, so a restore after the dialog sees the request as already
                // made.
                requested = true
                launcher.launch(Manifest.permission.CAMERA)
            }
        }
    }

    if (granted) {
        content()
    } else {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("camera-permission-gate"),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                tr(
                    "Для сканирования QR-кода разрешите WelbeRia доступ к камере.",
                    "Allow WelbeRia to use the camera to scan the QR code.",
                ),
                style = MaterialTheme.typography.bodyMedium,
            )
            // A manual request bypasses both the requested flag and the rationale check. If the
            // dialog still does not appear, the hint below points the user to settings.
            Button(
                onClick = {
                    requested = true
                    launcher.launch(Manifest.permission.CAMERA)
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .testTag("camera-permission-request"),
            ) {
                Text(tr("Посмотреть в камеру", "Scan QR"))
            }
            Text(
                tr(
                    "Если запрос не появляется: настройки WelbeRia → Разрешения → Камера.",
                    "If no prompt appears: WelbeRia settings → Permissions → Camera.",
                ),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            OutlinedButton(
                onClick = {
                    try {
                        // The package URI makes the settings screen open on this app's own details
                        // page.
                        context.startActivity(
                            Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", context.packageName, null),
                            ),
                        )
                    } catch (_: ActivityNotFoundException) {
                        // Both a missing settings activity and a refused launch go to the caller
                        // instead of crashing.
                        onSettingsUnavailable()
                    } catch (_: SecurityException) {
                        onSettingsUnavailable()
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .testTag("camera-permission-settings"),
            ) {
                Text(tr("Разрешения", "Permissions"))
            }
        }
    }
}

private fun Context.hasCameraPermission(): Boolean =
    ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
        PackageManager.PERMISSION_GRANTED

/**
 * Unwraps baseContext until an Activity turns up. It returns null for a context that is not a
 * wrapper, and also for a wrapper whose base is itself, which would otherwise loop forever.
 */
private fun Context.findActivity(): Activity? {
    var current = this
    while (current is ContextWrapper) {
        if (current is Activity) return current
        val base = current.baseContext
        if (base === current) return null
        current = base
    }
    return null
}
