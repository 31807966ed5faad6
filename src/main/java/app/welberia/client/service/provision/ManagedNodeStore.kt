/*
 * Persists pending operations. load returns at most one per origin and account, and clear also
 * takes the operation identifier.
 */
package app.welberia.client.service.provision

interface ManagedNodeStore {
    suspend fun load(origin: String, accountId: String): ManagedNodePending?
    suspend fun save(value: ManagedNodePending)
    suspend fun clear(origin: String, accountId: String, operationId: String)
}
