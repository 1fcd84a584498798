/*
 * Zero-argument callback that passes its fixed bag to onPick.
 */
package ru.bradatro.app

internal class BagPickAction(
    private val onPick: (SBag) -> Unit,
    private val bag: SBag,
) : () -> Unit {
    override fun invoke() = onPick(bag)
}
