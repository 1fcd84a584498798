/*
 * Turns an item key selector into an index one by looking up items[index].
 */
package ru.bradatro.app

private class WinTabItemKey(
    private val key: (Any?) -> Any, private val items: List<*>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
