/*
 * Suspending load and save of a session keyed by origin, with a clear that takes no argument.
 */
package app.welberia.client.service.storage

import app.welberia.client.service.api.ServiceSession

interface ServiceSessionStore {
    suspend fun load(origin: String): ServiceSession?
    suspend fun save(origin: String, session: ServiceSession)
    suspend fun clear()
}
