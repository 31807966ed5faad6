/*
 * A closeable node session whose prepare and activate steps turn pending node data into a public
 * result.
 */
package app.welberia.client.service.provision

import java.io.Closeable

interface ManagedNodeChannel : Closeable {
    suspend fun prepare(pending: ManagedNodePending): ManagedNodePublic
    suspend fun activate(pending: ManagedNodePending): ManagedNodePublic
}
