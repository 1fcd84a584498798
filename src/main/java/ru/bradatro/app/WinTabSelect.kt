/*
 * Click callback that passes the bound tab's id to onSelect.
 */
package ru.bradatro.app

internal class WinTabSelect(
    private val onSelect: (String) -> Unit, private val tab: MTab
) : () -> Unit {
    override fun invoke() = onSelect(tab.id)
}
