/*
 * Turns an item-to-key function into an index lookup; an out-of-range index throws from
 * items[index].
 */
package ru.bradatro.app

/**
 * Index-based key provider for a lazy list: applies [key] to the item at the index.
 */
internal class ItemKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
