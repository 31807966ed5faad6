/*
 * Adapts a per-node content-type function to an index lookup; an out-of-range index throws.
 */
package app.welberia.client.service.ui

import app.welberia.client.service.api.ServiceNode

internal class UserServersItemContentType(
    private val contentType: (ServiceNode) -> Any?,
    private val items: List<ServiceNode>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
