/*
 * Content-type selector that returns null for every tab item, whatever its value.
 */
package ru.bradatro.app

internal object WinTabsNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
