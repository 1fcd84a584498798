/*
 * Binds one tab to the pick callback as a no-argument click handler.
 */
package ru.bradatro.app

/**
 * Click action of a tab chip in the tab row: picks [tab].
 */
internal class TabClickAction(
    private val onPick: (MTab) -> Unit,
    private val tab: MTab,
) : () -> Unit {
    override fun invoke() = onPick(tab)
}
