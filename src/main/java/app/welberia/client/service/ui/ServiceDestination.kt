/*
 * Holds a destination's key, label, tag and icon; it is private, so only code in this file can use
 * it.
 */
package app.welberia.client.service.ui

import androidx.compose.ui.graphics.vector.ImageVector

private data class ServiceDestination(
    val key: String,
    val label: String,
    val tag: String,
    val icon: ImageVector,
)
