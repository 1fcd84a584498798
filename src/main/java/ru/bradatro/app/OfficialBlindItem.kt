/*
 * Renders one blind from items as a BlindCard list item and wires its artifact and bid taps to the
 * given callbacks.
 */
package ru.bradatro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class OfficialBlindItem(
    private val items: List<ABlind>,
    private val onArtifact: (Int, Int) -> Unit,
    private val onBid: (ABlind) -> Unit,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) = scope.run {
        val blind = items[index]
        // Both click objects are remembered by callback and blind, so each is rebuilt only when
        // one of those changes.
        BlindCard(
            blind,
            remember(onArtifact, blind) { OfficialArtifactClick(onArtifact, blind) },
            remember(onBid, blind) { OfficialBidClick(onBid, blind) },
        )
    }
}
