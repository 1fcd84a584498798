/*
 * Turns an index into the key of items[index]; an index out of range throws.
 */
package ru.bradatro.app

class QuestItemKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
