/*
 * Click handler that hands the whole captured lot to onBuy.
 */
package ru.bradatro.app

internal class AucLotBuyClick(
    internal val onBuy: Function1<ALot, Unit>,
    internal val lot: ALot,
) : Function0<Unit> {
    override fun invoke() {
        onBuy.invoke(lot)
    }
}
