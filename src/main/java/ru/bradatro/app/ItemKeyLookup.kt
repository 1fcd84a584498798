/*
 * Adapts an item-based key function to index-based lookup over a fixed list.
 */
package ru.bradatro.app

class ItemKeyLookup(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
