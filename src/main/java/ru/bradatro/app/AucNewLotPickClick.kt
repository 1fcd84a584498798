/*
 * Binds one pick to a pick callback as a no-argument click action.
 */
package ru.bradatro.app

class AucNewLotPickClick(
    private val onPick: (APick) -> Unit,
    private val pick: APick
) : () -> Unit {
    override fun invoke() {
        onPick(pick)
    }
}
