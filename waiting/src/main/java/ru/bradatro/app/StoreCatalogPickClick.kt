/*
 * When invoked, hands the captured item to onPick unchanged.
 */
package ru.bradatro.app

private class StoreCatalogPickClick(
    private val onPick: (SItem) -> Unit,
    private val item: SItem
) : () -> Unit {
    override operator fun invoke() = onPick(item)
}
