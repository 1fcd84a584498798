/*
 * Turns a list index into the key computed for the item there.
 */
package ru.bradatro.app

class MailLetterKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<*>
) : (Any?) -> Any? {
    /**
     * A non-Number argument fails the cast, and fractional numbers are truncated by toInt.
     */
    override fun invoke(index: Any?) = invoke((index as Number).toInt())

    operator fun invoke(index: Int) = key(items[index])
}
