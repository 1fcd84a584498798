/*
 * A singleton function that ignores its argument and always returns null.
 */
package ru.bradatro.app

object MailLetterListItems1 : (Any?) -> Nothing? {
    override fun invoke(index: Any?) = null
}
