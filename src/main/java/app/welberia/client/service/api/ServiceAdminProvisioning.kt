/*
 * Carries the agent origin returned by the admin provisioning call.
 */
package app.welberia.client.service.api

data class ServiceAdminProvisioning(
    val agentOrigin: String,
)
