/*
 * Click handler that hands the whole captured lot to onCancel.
 */
package ru.bradatro.app

internal class AucLotCancelClick(
    internal val onCancel: Function1<ALot, Unit>,
    internal val lot: ALot,
) : Function0<Unit> {
    override fun invoke() {
        onCancel.invoke(lot)
    }
}
