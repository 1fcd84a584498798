/*
 * Adapts a key function to index lookup by applying it to items[index].
 */
package ru.bradatro.app

class HeroPaperdollKeyWrapper(
    private val key: (Any?) -> Any,
    private val items: List<String>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
