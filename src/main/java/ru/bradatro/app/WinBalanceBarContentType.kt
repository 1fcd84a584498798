/*
 * Turns an item content-type selector into an index one by looking up items[index].
 */
package ru.bradatro.app

internal class WinBalanceBarContentType(
    private val contentType: (Any?) -> Any?, private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
