/*
 * Holds at most one pending grant under a random one-time id. offer revokes any earlier grant,
 * take hands the grant out once for a matching id while it is valid, and release revokes a grant.
 */
package app.welberia.client.service.connection

import java.util.UUID

internal class ServiceGrantMailbox {
    private var current: ServiceVpnGrant? = null
    private var pendingId: String? = null

    @Synchronized fun offer(grant: ServiceVpnGrant): String {
        revoke()
        current = grant
        return UUID.randomUUID().toString().also { pendingId = it }
    }

    @Synchronized fun take(id: String): ServiceVpnGrant? =
        if (pendingId == id && current?.valid() == true) {
            // Clearing the id makes a repeated take return null, while the grant itself stays held
            // until revoke or release.
            pendingId = null
            current
        } else null

    @Synchronized fun revoke() {
        current?.revoke()
        current = null
        pendingId = null
    }

    @Synchronized fun release(grant: ServiceVpnGrant) {
        grant.revoke()
        if (current === grant) {
            current = null
            pendingId = null
        }
    }
}
