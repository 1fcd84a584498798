/*
 * Adapts a per-pick key function to index-based lookup over the list.
 */
package ru.bradatro.app

class AucNewLotPaneKey(
    private val key: (APick) -> Any,
    private val items: List<APick>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
