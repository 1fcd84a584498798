/*
 * Turns a list index into the content type computed for the item there.
 */
package ru.bradatro.app

class MailLetterContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Any?) -> Any? {
    /**
     * A non-Number argument fails the cast, and an out-of-range index fails in items[index].
     */
    override fun invoke(index: Any?) = invoke((index as Number).toInt())

    operator fun invoke(index: Int) = contentType(items[index])
}
