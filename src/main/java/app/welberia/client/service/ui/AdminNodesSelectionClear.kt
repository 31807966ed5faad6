/*
 * Resets the selection state to null only when a selection exists but is marked invalid.
 */
package app.welberia.client.service.ui

import androidx.compose.runtime.MutableState

internal suspend fun adminNodesSelectionClear(
    selected: NodeStatusSelection?,
    valid: Boolean,
    nodeSelection: MutableState<NodeStatusSelection?>,
) {
    if (selected != null && !valid) nodeSelection.value = null
}
