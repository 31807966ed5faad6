/*
 * Content-type lookup for a list that gives every index the null type.
 */
package app.welberia.client.service.ui

class ItemTypeLookup(
    private val items: List<Any?>,
) : (Int) -> Any? {
    // Every row shares the default content type.
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
