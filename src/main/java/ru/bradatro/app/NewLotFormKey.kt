/*
 * Turns an index into the key of the item stored there.
 */
package ru.bradatro.app

internal class NewLotFormKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(items[index])
}
