/*
 * Adapts a per-pick content-type function to index-based lookup over the list.
 */
package ru.bradatro.app

class AucNewLotPaneContentType(
    private val contentType: (APick) -> Any?,
    private val items: List<APick>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
