/*
 * Turns an index into contentType(items[index]), and an index outside items throws
 * IndexOutOfBoundsException.
 */
package ru.bradatro.app

class AucLotsRowContentType(
    internal val contentType: Function1<Any?, Any?>,
    internal val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
