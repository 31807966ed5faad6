/*
 * Declares the suspend calls a client makes to the service, from sign-in, registration and devices
 * through promotions, campaigns, nodes, admin accounts, audit paging and TV pairing. Only login,
 * register, me, nodes, pending, approve and logout are abstract. Every other call defaults to
 * unsupported(), which throws ServiceException with unsupported, so an implementation
 * overrides just the calls it serves. Most calls take the session token first, while the later TV
 * pairing calls are keyed by poll secret and request id.
 */
package app.welberia.client.service.api

interface ServiceApi {
    suspend fun login(email: String, password: CharArray): ServiceSession
    suspend fun register(email: String, password: CharArray): ServiceAccount
    /**
     * Throws unsupported by default. The four-argument overload below hands off to this
     * one when there is no trial code, so an implementation that supports claims overrides this
     * version.
     */
    suspend fun registerWithClaim(email: String, password: CharArray, claim: String): ServiceAccount =
        unsupported()

    /**
     * Checks the trial code before any service call; otherwise it passes the same password array
     * on to the three-argument overload.
     */
    suspend fun registerWithClaim(
        email: String,
        password: CharArray,
        claim: String,
        trialCode: String?,
    ): ServiceAccount {
        // Any non-null trial code is refused here, so this default body never sends a trial code
        // to the service. An implementation that accepts trial codes must override this overload.
        if (trialCode != null) {
            // The password is overwritten with zero characters before the throw, because on this
            // path no later call receives the array.
            password.fill('\u0000')
            throw ServiceException("trial_invalid")
        }
        return registerWithClaim(email, password, claim)
    }
    suspend fun nodeSigningKey(token: String): String = unsupported()
    suspend fun me(token: String): ServiceAccount
    suspend fun devices(token: String): ServiceDevices = unsupported()
    suspend fun bindDevice(
        token: String,
        operationId: String,
        slot: Int,
        deviceId: String,
        publicKey: String,
    ): ServiceDeviceReceipt = unsupported()
    /**
     * No return type is declared, so the type argument Unit fixes what unsupported() yields, as on
     * the other calls that return nothing.
     */
    suspend fun bindDeviceClaim(token: String, claim: String) = unsupported<Unit>()
    suspend fun revokeOwnDevice(
        token: String,
        operationId: String,
        expectedRevision: Long,
        slot: Int,
        deviceId: String,
    ): ServiceDeviceReceipt = unsupported()
    suspend fun revokeAccountDevice(
        token: String,
        accountId: String,
        operationId: String,
        expectedRevision: Long,
        slot: Int,
        deviceId: String,
    ): ServiceAccountReceipt = unsupported()
    suspend fun myPromotion(token: String): ServicePromotion? = unsupported()
    suspend fun redeemPromotion(token: String, code: String, claim: String): ServicePromotion =
        unsupported()
    suspend fun promotionStats(token: String): List<ServicePromotionStats> = unsupported()
    suspend fun nodes(token: String): List<ServiceNode>
    suspend fun adminNodes(token: String): List<ServiceAdminNode> = unsupported()
    suspend fun nodeCountry(token: String, nodeId: String): ServiceNodeCountry = unsupported()
    suspend fun adminProvisioning(token: String): ServiceAdminProvisioning = unsupported()
    suspend fun adminAccounts(token: String): List<ServiceAdminAccount> = unsupported()
    suspend fun adminAccountDevices(token: String, accountId: String): ServiceDevices = unsupported()
    /**
     * Pages are requested by cursor, and limit falls back to 50 when the caller leaves it out.
     */
    suspend fun adminAudit(token: String, cursor: String, limit: Int = 50): ServiceAuditPage =
        unsupported()
    suspend fun campaigns(token: String): List<ServiceCampaign> = unsupported()
    suspend fun createCampaign(
        token: String,
        code: String,
        source: String,
        label: String,
        kind: String,
        percent: Int,
        maxUses: Int,
        expiresAt: String?,
    ) = unsupported<Unit>()
    suspend fun deactivateCampaign(token: String, code: String) = unsupported<Unit>()
    suspend fun registerNode(token: String, registration: ServiceNodeRegistration): ServiceNode = unsupported()
    suspend fun requestEnrollment(
        token: String,
        operationId: String,
        nodeId: String,
        deviceId: String,
    ): ServiceEnrollment = unsupported()
    suspend fun enrollment(token: String, id: String): ServiceEnrollment = unsupported()
    suspend fun pending(token: String): List<ServiceAccount>
    suspend fun approve(
        token: String,
        accountId: String,
        operationId: String,
        devices: Int,
        days: Int,
        lifetime: Boolean,
    ): ServiceAccount
    suspend fun changeAccount(
        token: String,
        accountId: String,
        operationId: String,
        expectedRevision: Long,
        kind: String,
        devices: Int,
        days: Int,
        lifetime: Boolean,
        admin: Boolean,
    ): ServiceAccountReceipt = unsupported()
    suspend fun setNodeCountry(
        token: String,
        nodeId: String,
        operationId: String,
        expectedRevision: Long,
        expectedCountryRevision: Long,
        country: String,
    ): ServiceNodeCountry = unsupported()
    suspend fun setNodeStatus(
        token: String,
        nodeId: String,
        operationId: String,
        status: String,
        expectedRevision: Long,
    ): ServiceNode = unsupported()
    suspend fun vlook(token: String, action: String = "", generation: String = ""): ServiceVLook = unsupported()
    /**
     * Takes no session token: the TV side sends its device id and public key, plus the poll secret
     * it later uses to poll, acknowledge or cancel.
     */
    suspend fun createTvPairing(
        createId: String,
        pollSecret: String,
        deviceId: String,
        publicKey: String,
        deviceName: String,
        accountIdHint: String,
    ): ServiceTvInvitation = unsupported()
    suspend fun lookupTvPairing(token: String, requestId: String): ServiceTvLookup = unsupported()
    suspend fun approveTvPairing(token: String, requestId: String, expectedRevision: Long, slot: Int) = unsupported<Unit>()
    /**
     * Polling with the poll secret yields a ServiceSession, the same result type that login
     * returns, or null while the pairing is still pending.
     */
    suspend fun pollTvPairing(pollSecret: String, requestId: String): ServiceSession? = unsupported()
    suspend fun ackTvPairing(pollSecret: String, requestId: String) = unsupported<Unit>()
    suspend fun cancelTvPairing(pollSecret: String, requestId: String) = unsupported<Unit>()
    suspend fun logout(token: String)
}

/**
 * Generic, so one helper stands in for any return type; it always throws and never returns.
 */
internal fun <T> unsupported(): T = throw ServiceException("unsupported")
