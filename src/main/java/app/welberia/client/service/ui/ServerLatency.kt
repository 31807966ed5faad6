/*
 * Latency badges of the server list. MainActivity provides the probe through
 * LocalServerLatencyProbe; the server list builds one ServerLatencyMonitor over it, watches the
 * listed endpoints and hands the monitor down through LocalServerLatencyMonitor, from which each
 * ServerLatencyBadge reads its endpoint's reading. Without a probe no badge is drawn.
 */
package app.welberia.client.service.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import app.welberia.client.service.latency.ServerLatencyMonitor
import app.welberia.client.service.latency.ServerLatencyProbe
import app.welberia.client.service.latency.ServerLatencyReading
import app.welberia.client.service.latency.ServerLatencyResult

val LocalServerLatencyProbe = staticCompositionLocalOf<ServerLatencyProbe?> { null }

internal val LocalServerLatencyMonitor = staticCompositionLocalOf<ServerLatencyMonitor?> { null }

// While a new check runs, the previous result stays on screen.
@Composable
internal fun ServerLatencyBadge(endpoint: String) {
    val monitor = LocalServerLatencyMonitor.current ?: return
    val reading by remember(monitor, endpoint) { monitor.stateFor(endpoint) }.collectAsState()
    val result = when (val current = reading) {
        is ServerLatencyReading.Finished -> current.result
        is ServerLatencyReading.Checking -> current.previous
        ServerLatencyReading.Idle -> null
    }
    val text = when (result) {
        is ServerLatencyResult.Measured -> tr("Пинг ${result.ms} мс", "Ping ${result.ms} ms")
        ServerLatencyResult.NoResponse -> tr("Пинг: нет ответа", "Ping: no response")
        ServerLatencyResult.Unavailable -> tr("Пинг недоступен", "Ping unavailable")
        null -> if (reading is ServerLatencyReading.Checking) tr("Проверяем пинг…", "Checking ping…") else return
    }
    Text(
        text,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelMedium,
        modifier = Modifier.testTag("latency-$endpoint"),
    )
}

@Composable
internal fun ServerLatencyExplanation() {
    if (LocalServerLatencyMonitor.current == null) return
    Text(
        tr(
            "Пинг измеряется с этого устройства в обход VPN и обновляется каждые 30 секунд. Это ориентир, а не замер скорости.",
            "Ping is measured from this device outside the VPN and refreshed every 30 seconds. It is a guide, not a speed test.",
        ),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}
