/*
 * Per-profile listing data, with an optional managed server id.
 */
package app.welberia.client.model

data class ProfileSummary(
    val id: String,
    val name: String,
    val endpointLabel: String,
    val managedServerId: String? = null,
)
