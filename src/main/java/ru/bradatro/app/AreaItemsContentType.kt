/*
 * Adapts a per-link content-type function to the index-based lookup that a lazy list uses.
 */
package ru.bradatro.app

// Maps an item index of the area link list to the content type of the link at that index.
private class AreaItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<GameWeb.ALink>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The index must lie within items, or the lookup throws.
        return contentType(items[index])
    }
}
