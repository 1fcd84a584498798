/*
 * Adapts a pair-to-key function into a lookup by list index.
 */
package ru.bradatro.app

class SortHeaderKey(
    private val k: (Pair<String, String>) -> Any,
    private val items: List<Pair<String, String>>
) : (Int) -> Any {
    override fun invoke(p1: Int) = k(items[p1])
}
