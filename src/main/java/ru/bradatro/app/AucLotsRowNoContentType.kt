/*
 * Item function that ignores its input and always returns null.
 */
package ru.bradatro.app

object AucLotsRowNoContentType : Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? {
        return null
    }
}
