/*
 * Click handler that hands the whole captured lot to onBid.
 */
package ru.bradatro.app

internal class AucLotBidClick(
    internal val onBid: Function1<ALot, Unit>,
    internal val lot: ALot,
) : Function0<Unit> {
    override fun invoke() {
        onBid.invoke(lot)
    }
}
