/*
 * Declares suspending persistence for device identities keyed by origin and account, and for
 * pending enrollment and binding operations that are cleared by operation id. Identity adoption
 * throws unless an implementation overrides it, and binding confirmation does nothing by default.
 */
package app.welberia.client.service.storage

interface ServiceDeviceStore {
    suspend fun getOrCreate(origin: String, accountId: String): ServiceDeviceIdentity
    suspend fun enrollment(
        origin: String,
        accountId: String,
        sessionTag: String,
        nodeId: String,
    ): ServiceEnrollmentOperation
    suspend fun clearEnrollment(origin: String, accountId: String, operationId: String)
    suspend fun binding(origin: String, accountId: String, slot: Int): ServiceBindingOperation
    suspend fun adoptIdentity(
        origin: String,
        accountId: String,
        identity: ServiceDeviceIdentity,
    ) {
        throw UnsupportedOperationException("identity_adoption_unsupported")
    }
    suspend fun clearBinding(origin: String, accountId: String, operationId: String)
    suspend fun confirmBinding(origin: String, accountId: String, slot: Int) = Unit
}
