/*
 * Holds the settings for provisioning a node reached over SSH. validate() checks each field in
 * turn and throws ServiceException("invalid_request") at the first failure. The host address must
 * be public, while the subnet must be private.
 */
package app.welberia.client.service.provision

import app.welberia.client.provision.SshTarget
import app.welberia.client.service.api.ServiceException
import app.welberia.client.service.api.validateServiceOrigin

data class ManagedNodeDraft(
    val target: SshTarget,
    val country: String,
    val name: String,
    val vpnPort: Int = 51820,
    val egress: String,
    val subnet: String = "",
    val agentOrigin: String = "",
) {
    fun validate() {
        target.validate()
        // The origin passes only if validateServiceOrigin returns it unchanged, so any rewritten
        // form is rejected.
        if (validateServiceOrigin(agentOrigin) != agentOrigin) invalid()
        val octets = target.ip.split('.').map(String::toInt)
        // Hosts in private, loopback, link-local, multicast or zero networks are rejected.
        val nonPublic = octets[0] == 10 ||
            octets[0] == 127 ||
            octets[0] == 172 && octets[1] in 16..31 ||
            octets[0] == 192 && octets[1] == 168 ||
            octets[0] == 169 && octets[1] == 254 ||
            octets[0] >= 224 || octets[0] == 0
        if (nonPublic) invalid()
        if (!Regex("[A-Z]{2}").matches(country)) invalid()
        // A name must be 1 to 64 characters with no control or format characters, such as a
        // zero-width space.
        if (name.isBlank() || name.length > 64 || name.any { it.isISOControl() || Character.getType(it) == Character.FORMAT.toInt() }) invalid()
        if (vpnPort !in 1..65535) invalid()
        // The names "lo" and "vlocksvc0" match the pattern but are refused.
        if (!Regex("[A-Za-z0-9_.-]{1,15}").matches(egress) || egress in setOf("lo", "vlocksvc0")) invalid()
        // The subnet must be a canonical private /24 network address.
        val subnetParts = subnet.removeSuffix("/24").split('.')
        if (!subnet.endsWith("/24") || subnetParts.size != 4 || subnetParts.any {
                it.toIntOrNull() !in 0..255 || it != it.toIntOrNull().toString()
            } || subnetParts[3] != "0"
        ) invalid()
        val first = subnetParts[0].toInt()
        val second = subnetParts[1].toInt()
        // Only the 10/8, 172.16/12 and 192.168/16 ranges count. The earlier check has already
        // proved each part a decimal from 0 to 255.
        if (!(
                first == 10 ||
                first == 172 && second in 16..31 ||
                first == 192 && second == 168
                )
        ) invalid()
    }

    val endpoint: String get() = "${target.ip}:$vpnPort"

    private fun invalid(): Nothing = throw ServiceException("invalid_request")

    override fun toString(): String = "ManagedNodeDraft(target=$target, country=$country, name=$name" +
        ", vpnPort=$vpnPort, egress=$egress, subnet=$subnet, agentOrigin=$agentOrigin)"
}
