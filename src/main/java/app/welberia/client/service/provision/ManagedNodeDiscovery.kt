/*
 * Holds a node's discovered external address, egress interface, VPN port and subnet; toString
 * writes out all four fields by name.
 */
package app.welberia.client.service.provision

data class ManagedNodeDiscovery(
    val externalIpv4: String,
    val egress: String,
    val vpnPort: Int,
    val subnet: String,
) {
    override fun toString(): String =
        "ManagedNodeDiscovery(externalIpv4=" + externalIpv4 + ", egress=" + egress + ", vpnPort=" + vpnPort +
            ", subnet=" + subnet + ")"
}
