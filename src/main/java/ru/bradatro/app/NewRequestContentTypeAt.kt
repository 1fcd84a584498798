/*
 * Turns an item content-type function into an index-based one over items.
 */
package ru.bradatro.app

internal class NewRequestContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType(items[index])
}
