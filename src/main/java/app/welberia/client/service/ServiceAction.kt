/*
 * Defines the closed set of user requests the client service layer receives, covering sign-in,
 * phone and TV pairing, admin screens for devices, users, promotions and the audit log,
 * managed-node provisioning, and connection control. Actions without data are singleton objects,
 * and those with data are classes that handlers read fields from. Actions that hold passwords or
 * scanned pairing payloads override toString so that printing them shows no secret. Because the
 * interface is sealed, a `when` over ServiceAction can be exhaustive, and adding a case makes
 * every such `when` fail to compile until it handles it.
 */
package app.welberia.client.service

import app.welberia.client.provision.SshTarget
import app.welberia.client.service.provision.ManagedNodeDraft

sealed interface ServiceAction {

    /**
     * This is a plain class rather than a data class, so it has no generated equals, copy or
     * component functions that would compare or expose the password array. The password is a
     * CharArray, which its holder can overwrite after use.
     */
    class Authenticate(
        val email: String,
        val password: CharArray,
        val register: Boolean,
        val trialCode: String? = null,
    ) : ServiceAction {
        // Keeps credentials out of logs.
        override fun toString() = "Authenticate(credentials=redacted)"
    }

    data object Logout : ServiceAction
    data object Refresh : ServiceAction
    data object SelfHost : ServiceAction
    data object OpenPhonePairing : ServiceAction
    data object ClosePhonePairing : ServiceAction
    data object RetryPhonePairing : ServiceAction
    data object StartTvPairing : ServiceAction
    data object OpenDevices : ServiceAction
    data object CloseDevices : ServiceAction
    data object OpenUsers : ServiceAction
    data object CloseUsers : ServiceAction
    data object RefreshManagement : ServiceAction
    data object OpenPromotions : ServiceAction
    data object ClosePromotions : ServiceAction
    data object RefreshPromotions : ServiceAction
    data class CreatePromotion(
        val code: String,
        val source: String,
        val label: String,
        val kind: String,
        val percent: Int,
        val maxUses: Int,
        val expiresAt: String?,
    ) : ServiceAction
    data class DeactivatePromotion(val code: String) : ServiceAction
    data object OpenAudit : ServiceAction
    data object CloseAudit : ServiceAction
    data object RefreshAudit : ServiceAction
    data object LoadMoreAudit : ServiceAction
    data object OpenManagedNode : ServiceAction
    data object CloseManagedNode : ServiceAction
    data object FinishManagedNode : ServiceAction
    /**
     * Unlike ProvisionManagedNode, this takes an SshTarget instead of a ManagedNodeDraft. Both
     * keep the password as a CharArray, and the fingerprint may be null.
     */
    class ProvisionManagedNodeAutomatically(
        val target: SshTarget,
        val password: CharArray,
        val fingerprint: String?,
    ) : ServiceAction {
        override fun toString() = "ProvisionManagedNodeAutomatically([redacted])"
    }
    class ProvisionManagedNode(
        val draft: ManagedNodeDraft,
        val password: CharArray,
        val fingerprint: String?,
    ) : ServiceAction {
        override fun toString() = "ProvisionManagedNode([redacted])"
    }
    data object ApproveTvPairing : ServiceAction
    data object ManageDevicesFromPairing : ServiceAction
    data object CloseTvPairing : ServiceAction
    data object RetryTvPairing : ServiceAction
    data object Disconnect : ServiceAction
    data object RetryStorage : ServiceAction

    data class Connect(val nodeId: String) : ServiceAction
    /**
     * The defaults let a caller send a kind that needs no counts, days or flags with only the id,
     * revision and kind.
     */
    data class ChangeAccount(
        val accountId: String,
        val expectedRevision: Long,
        val kind: String,
        val devices: Int = 0,
        val days: Int = 0,
        val lifetime: Boolean = false,
        val admin: Boolean = false,
    ) : ServiceAction
    data class SetNodeStatus(
        val nodeId: String,
        val status: String,
        val expectedRevision: Long,
    ) : ServiceAction
    data class Approve(
        val accountId: String,
        val devices: Int,
        val days: Int,
        val lifetime: Boolean,
    ) : ServiceAction
    data class RevokeDevice(
        val accountId: String?,
        val slot: Int,
        val deviceId: String,
        val expectedRevision: Long,
    ) : ServiceAction
    data object OpenVLook : ServiceAction
    data object CloseVLook : ServiceAction
    data class VLookAction(val action: String) : ServiceAction
    /**
     * As a data class, its equals, hashCode and copy still use payload. The override replaces only
     * the generated toString.
     */
    data class ScanTvPairing(val payload: String) : ServiceAction {
        override fun toString() = "ScanTvPairing([redacted])"
    }
    data class TvScanError(val code: String) : ServiceAction
    data class SelectTvSlot(val index: Int) : ServiceAction
    data class SelectUser(val id: String) : ServiceAction
    data object BackUsers : ServiceAction
    data class OpenNodeCountry(val nodeId: String) : ServiceAction
    data object CloseNodeCountry : ServiceAction
    data object ReloadNodeCountry : ServiceAction
    data class SaveNodeCountry(val country: String) : ServiceAction

    data class RedeemPromotion(val code: String) : ServiceAction
}
