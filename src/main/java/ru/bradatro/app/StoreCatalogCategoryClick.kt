/*
 * When invoked, passes the tab id, converted to Int, to onCat.
 */
package ru.bradatro.app

internal class StoreCatalogCategoryClick(
    private val onCat: (Int) -> Unit,
    private val tab: MTab
) : () -> Unit {
    override operator fun invoke() = onCat(tab.id.toInt())
}
