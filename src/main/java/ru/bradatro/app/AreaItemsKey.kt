/*
 * Adapts a per-link key function to the index-based form that a lazy list asks for.
 */
package ru.bradatro.app

// Maps an item index of the area link list to the key of the link at that index.
private class AreaItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<GameWeb.ALink>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An index outside items throws IndexOutOfBoundsException.
        return key(items[index])
    }
}
