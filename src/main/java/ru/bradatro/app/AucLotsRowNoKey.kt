/*
 * Item function that ignores its input and always returns null.
 */
package ru.bradatro.app

object AucLotsRowNoKey : Function1<Any?, Void?> {
    override fun invoke(p1: Any?): Void? {
        return null
    }
}
