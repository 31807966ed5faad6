/*
 * Starts and stops WelbeRiaVpnService from the app side and publishes connection state through the
 * VpnRuntime flow. connect and connectService first check VPN consent and take the split-tunnel
 * gate, then start the foreground service with an action and an extra. If the start throws, they
 * end the gate again. disconnect and protectManagementSocket go to the running service when
 * VpnRuntime.service is set.
 */
package app.welberia.client.vpn

import android.content.Context
import android.content.Intent
import android.net.VpnService

import app.welberia.client.model.ClientException
import app.welberia.client.service.connection.ServiceTunnelHandoff
import app.welberia.client.service.connection.ServiceVpnGrant

import java.net.Socket

import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class VpnController(context: Context) {
    /**
     * Holds only the application context, so keeping the controller does not keep an Activity
     * alive.
     */
    private val context = context.applicationContext
    val state: StateFlow<VpnState> = VpnRuntime.state.asStateFlow()

    fun connect(profileId: String) {
        // A non-null prepare() intent means the user has not yet granted VPN consent, so state
        // moves to AwaitingPermission instead of starting the service.
        if (VpnService.prepare(context) != null) {
            awaitingSystemPermission(profileId)
            return
        }
        if (!SplitTunnelRuntime.gate.begin()) {
            throw ClientException("split_busy")
        }
        ServiceTunnelHandoff.mailbox.revoke()
        try {
            context.startForegroundService(
                Intent(context, WelbeRiaVpnService::class.java)
                    .setAction(WelbeRiaVpnService.CONNECT)
                    .putExtra("profile_id", profileId),
            )
        } catch (_: Exception) {
            // The gate taken above is ended, and the failure is published as an Error state rather
            // than thrown.
            SplitTunnelRuntime.gate.end()
            VpnRuntime.state.value = VpnState(
                phase = VpnPhase.Error,
                profileId = profileId,
                code = "service_start_failed",
            )
        }
    }

    fun connectService(grant: ServiceVpnGrant) {
        if (VpnService.prepare(context) != null) {
            // Every early exit revokes or releases the grant before throwing.
            grant.revoke()
            throw ClientException("vpn_permission_denied")
        }
        if (!SplitTunnelRuntime.gate.begin()) {
            grant.revoke()
            throw ClientException("split_busy")
        }
        try {
            // The grant stays in the mailbox, and only its id travels in the Intent.
            val id = ServiceTunnelHandoff.mailbox.offer(grant)
            context.startForegroundService(
                Intent(context, WelbeRiaVpnService::class.java)
                    .setAction(WelbeRiaVpnService.SERVICE_CONNECT)
                    .putExtra("grant_id", id),
            )
        } catch (_: Exception) {
            ServiceTunnelHandoff.mailbox.release(grant)
            SplitTunnelRuntime.gate.end()
            throw ClientException("connection_failed")
        }
    }

    fun disconnect() {
        ServiceTunnelHandoff.mailbox.revoke()
        // With no running service, state is reset straight to a default VpnState.
        VpnRuntime.service?.requestStop() ?: run {
            VpnRuntime.state.value = VpnState()
        }
    }

    fun awaitingSystemPermission(profileId: String) {
        VpnRuntime.state.value = VpnState(
            phase = VpnPhase.AwaitingPermission,
            profileId = profileId,
        )
    }

    fun permissionDenied() {
        VpnRuntime.state.value = VpnState(
            phase = VpnPhase.Error,
            code = "vpn_permission_denied",
        )
    }

    /**
     * Returns true when VpnRuntime.service is null.
     */
    fun protectManagementSocket(socket: Socket): Boolean =
        VpnRuntime.service?.protectManagement(socket) ?: true
}
