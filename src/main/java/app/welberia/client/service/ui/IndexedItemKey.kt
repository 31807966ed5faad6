/*
 * Turns a key function of index and item into an index-only one.
 */
package app.welberia.client.service.ui

class IndexedItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
