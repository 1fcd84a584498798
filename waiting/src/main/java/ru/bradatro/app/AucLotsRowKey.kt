/*
 * Turns an index into key(items[index]), and an index outside items throws.
 */
package ru.bradatro.app

class AucLotsRowKey(
    internal val key: Function1<Any?, Any?>,
    internal val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key.invoke(items[index])
    }
}
