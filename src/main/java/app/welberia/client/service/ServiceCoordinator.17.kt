/*
 * Checks administrative account changes and device revocations against the current UI state and
 * the signed-in session, then passes them to mutateManagement. Both methods read state.value
 * repeatedly and need a session to be set first. Each compares expectedRevision with both the
 * account list and the device preview, and quietly drops any action that fails a check. Each
 * builds a colon-joined revision string from the action's fields and supplies an authority lambda
 * that calls the API with the password it is given.
 */
package app.welberia.client.service

import app.welberia.client.service.api.ServiceApi
import app.welberia.client.service.api.ServiceException
import app.welberia.client.service.api.ServiceSession
import kotlinx.coroutines.flow.StateFlow

internal class ServiceCoordinator(
    private val api: ServiceApi?,
    private val administrator: Boolean,
    private val state: StateFlow<ServiceUiState>,
) {
    /**
     * Starts null, so both methods return at once until a session has been assigned.
     */
    private var session: ServiceSession? = null

    fun changeAccount(action: ServiceAction.ChangeAccount) {
        val activeSession = session ?: return
        val managed = state.value.adminAccounts
            .singleOrNull { state -> state.account.id == action.accountId }
        // An admin may change their own account only when removing their own admin role. With own
        // id 7, kind "limit" on 7 is rejected, while kind "role" with admin false passes this
        // clause.
        val mutationAllowed = managed != null &&
            !state.value.auditOpen &&
            !state.value.busy &&
            !state.value.managementBusy &&
            state.value.usersOpen &&
            state.value.selectedUserId == action.accountId &&
            administrator &&
            activeSession.account.admin &&
            (action.accountId != activeSession.account.id ||
                (action.kind == "role" && !action.admin)) &&
            managed.revision == action.expectedRevision
        if (!mutationAllowed) return
        val preview = state.value.selectedAccountDevices
        // The device preview must carry the same revision. A null preview gives null, which never
        // equals the expected revision, so the action is dropped.
        if (preview?.revision != action.expectedRevision) return
        // Only these five change kinds reach the API. Any other string stops here.
        if (action.kind !in setOf("extend", "limit", "block", "grant", "role")) return
        mutateManagement(
            revision = "account:${action.accountId}:${action.expectedRevision}:" +
                "${action.kind}:${action.devices}:${action.days}:" +
                "${action.lifetime}:${action.admin}",
            onCommitted = {
                loadSelectedAccount(activeSession, action.accountId)
            },
            authority = { password ->
                api!!.changeAccount(
                    token = activeSession.token,
                    targetAccountId = action.accountId,
                    administratorPassword = password,
                    expectedRevision = action.expectedRevision,
                    change = action.kind,
                    devices = action.devices,
                    days = action.days,
                    lifetime = action.lifetime,
                    admin = action.admin,
                ).also { receipt ->
                    if (receipt.account.id != action.accountId ||
                        receipt.revision <= action.expectedRevision
                    ) {
                        throw ServiceException("invalid_response")
                    }
                }
            },
        )
    }

    /**
     * Slot must be in 0 to 4, and the id must be non-blank, before anything else is checked.
     */
    fun revokeDevice(action: ServiceAction.RevokeDevice) {
        val activeSession = session ?: return
        if (state.value.auditOpen ||
            state.value.busy ||
            state.value.managementBusy ||
            action.slot !in 0 until 5 ||
            action.deviceId.isBlank()
        ) return
        // A non-null accountId selects the admin path, which forbids the admin's own account. The
        // own-device path only needs devicesOpen.
        val administrative = action.accountId != null
        if ((!administrative && !state.value.devicesOpen) ||
            (administrative &&
                (!state.value.usersOpen ||
                    state.value.selectedUserId != action.accountId ||
                    !administrator ||
                    !activeSession.account.admin ||
                    action.accountId == activeSession.account.id))
        ) {
            return
        }
        val preview = if (administrative) {
            state.value.selectedAccountDevices
        } else {
            state.value.ownDevices
        } ?: return
        val currentSlot = preview.slots.getOrNull(action.slot) ?: return
        // On the own-device path this is the preview revision itself, so only the
        // preview-versus-action comparison can fail there.
        val targetRevision = if (administrative) {
            state.value.adminAccounts
                .singleOrNull { it.account.id == action.accountId }
                ?.revision ?: return
        } else {
            preview.revision
        }
        if (preview.revision != action.expectedRevision ||
            targetRevision != action.expectedRevision ||
            currentSlot.deviceId != action.deviceId ||
            currentSlot.publicKey.isBlank()
        ) return
        // Only revoking the device this client runs on passes requiresPassword as true. Every
        // other revocation passes false.
        val current = !administrative &&
            action.deviceId == state.value.ownDeviceId
        mutateManagement(
            revision = "revoke:${action.accountId.orEmpty()}:${action.expectedRevision}:" +
                "${action.slot}:${action.deviceId}",
            requiresPassword = current,
            authority = { password ->
                if (administrative) {
                    api!!.revokeAccountDevice(
                        token = activeSession.token,
                        targetAccountId = requireNotNull(action.accountId),
                        administratorPassword = password,
                        expectedRevision = action.expectedRevision,
                        slot = action.slot,
                        expectedDeviceId = action.deviceId,
                    )
                } else {
                    api!!.revokeDevice(
                        token = activeSession.token,
                        currentPassword = password,
                        deviceId = action.deviceId,
                    )
                }
            },
        )
    }

}
