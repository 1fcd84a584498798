/*
 * A singleton function that ignores its argument and always returns null.
 */
package ru.bradatro.app

object MailLetterNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
