/*
 * Content-type selector that returns null for every item, whatever its value.
 */
package ru.bradatro.app

internal object WinBalanceBarNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
