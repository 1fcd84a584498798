/*
 * Click handler that passes its blind to onBid.
 */
package ru.bradatro.app

internal class OfficialBidClick(
    private val onBid: (ABlind) -> Unit,
    private val blind: ABlind,
) : () -> Unit {

    override fun invoke() = onBid(blind)
}
