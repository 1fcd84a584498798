/*
 * Adapts a pair-to-key function into a lookup by list index.
 */
package ru.bradatro.app

class SortHeaderKey(
    private val key: (Pair<String, String>) -> Any,
    private val items: List<Pair<String, String>>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
