/*
 * Turns a per-pair content-type function into a lookup by list index.
 */
package ru.bradatro.app

class SortHeaderContentType(
    private val t: (Pair<String, String>) -> Any?,
    private val items: List<Pair<String, String>>
) : (Int) -> Any? {
    override fun invoke(p1: Int) = t(items[p1])
}
