/*
 * Item function that ignores its input and always returns null.
 */
package ru.bradatro.app

object AucLotsSortNoContentType : Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? {
        return null
    }
}
