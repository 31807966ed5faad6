/*
 * Draws one row of the user's server list as an outlined button, with a taller minimum height on
 * television. The node at the given index supplies its label, endpoint, latency badge and
 * availability. A node counts as available only when its available flag is set and its status is
 * exactly published; otherwise the button is disabled and an Unavailable note appears. Tapping
 * passes the node id to select, and the row whose id matches selectedId shows a Selected label
 * instead of the chevron.
 */
package app.welberia.client.service.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import app.welberia.client.service.api.ServiceNode

@Composable
internal fun LazyItemScope.UserServersItem(
    items: List<ServiceNode>,
    index: Int,
    television: Boolean,
    select: (String) -> Unit,
    selectedId: String?,
) {
    val node = items[index]
    val available = node.available && node.status == "published"
    // The click lambda is remembered keyed on select and node, so it is rebuilt only when either
    // changes.
    OutlinedButton(
        onClick = remember(select, node) { { select(node.id) } },
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = if (television) 88.dp else 80.dp)
            .testTag("user-server-${node.id}"),
        enabled = available,
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.onSurface),
    ) {
        // Weight 1f lets the text column take the width left after the trailing label or icon.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                text = "${node.country.userCountryLabel()} · ${node.name}",
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                text = node.endpoint,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            ServerLatencyBadge(node.endpoint)
            if (!available) {
                Text(
                    text = tr("Недоступен", "Unavailable"),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // A null selectedId matches no node, so every row then shows the chevron.
        if (node.id == selectedId) {
            Text(
                text = tr("Выбран", "Selected"),
                color = MaterialTheme.colorScheme.secondary,
                style = MaterialTheme.typography.labelMedium,
            )
        } else {
            Icon(Icons.Outlined.ChevronRight, contentDescription = null)
        }
    }
}
