/*
 * Exposes the VPN controller's management-socket protection as a plain function value.
 */
package app.welberia.client

import app.welberia.client.vpn.VpnController

import java.net.Socket

internal fun repositoryProtectSocket(controller: VpnController): (Socket) -> Boolean =
    controller::protectManagementSocket
