/*
 * Holds a destination's key, label, tag and icon; ServiceScreen builds one per section.
 */
package app.welberia.client.service.ui

import androidx.compose.ui.graphics.vector.ImageVector

internal data class ServiceDestination(
    val key: String,
    val label: String,
    val tag: String,
    val icon: ImageVector,
)
