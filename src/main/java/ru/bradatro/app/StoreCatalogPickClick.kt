/*
 * When invoked, hands the captured item to onPick unchanged.
 */
package ru.bradatro.app

internal class StoreCatalogPickClick(
    private val onPick: (SItem) -> Unit,
    private val item: SItem
) : () -> Unit {
    override operator fun invoke() = onPick(item)
}
