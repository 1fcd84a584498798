/*
 * Turns an index into the content type of the item stored there.
 */
package ru.bradatro.app

internal class CartSheetContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
