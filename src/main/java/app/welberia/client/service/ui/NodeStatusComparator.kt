/*
 * Orders status strings by comparing the values nodeStatusOrder returns for each.
 */
package app.welberia.client.service.ui

internal class NodeStatusComparator : Comparator<String> {
    override fun compare(o1: String, o2: String): Int {
        return compareValues(nodeStatusOrder(o1), nodeStatusOrder(o2))
    }
}
