/*
 * Turns an index into the content type of items[index]; an index out of range throws.
 */
package ru.bradatro.app

class QuestItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
