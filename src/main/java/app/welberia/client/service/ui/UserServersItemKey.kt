/*
 * Adapts a per-node key function into an index-based one over a fixed node list.
 */
package app.welberia.client.service.ui

import app.welberia.client.service.api.ServiceNode

internal class UserServersItemKey(
    private val key: (ServiceNode) -> Any,
    private val items: List<ServiceNode>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
