/*
 * Adapts a content-type function to take a list index, applying it to items[index].
 */
package ru.bradatro.app

class HeroPaperdollContentTypeWrapper(
    private val contentType: (Any?) -> Any?,
    private val items: List<String>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
