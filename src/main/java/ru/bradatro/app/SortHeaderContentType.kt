/*
 * Turns a per-pair content-type function into a lookup by list index.
 */
package ru.bradatro.app

class SortHeaderContentType(
    private val contentType: (Pair<String, String>) -> Any?,
    private val items: List<Pair<String, String>>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
