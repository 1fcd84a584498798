/*
 * Turns an item key function into an index-based one over items.
 */
package ru.bradatro.app

internal class NewRequestKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {

    override fun invoke(index: Int): Any = key(items[index])
}
