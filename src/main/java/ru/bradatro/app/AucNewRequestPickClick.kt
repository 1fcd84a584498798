/*
 * Binds one pick to a pick callback as a parameterless click handler.
 */
package ru.bradatro.app

class AucNewRequestPickClick(
    private val onPick: (APick) -> Unit,
    private val pick: APick
) : () -> Unit {
    override fun invoke() {
        onPick(pick)
    }
}
