/*
 * Renders one auction lot row in a lazy list, binding each shared callback to that row's lot.
 */
package ru.bradatro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class AucLotsPaneItem(
    private val items: List<ALot>,
    private val s: AucState,
    private val onArtifact: (Int, Int) -> Unit,
    private val onUser: (String) -> Unit,
    private val onBid: (ALot) -> Unit,
    private val onBuy: (ALot) -> Unit,
    private val onCancel: (ALot) -> Unit
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val lot = items[index]
        LotCard(
            lot,
            mine = s.mode == "mylot",
            onArtifact = remember(onArtifact,lot){ AucLotArtifactClick(onArtifact, lot) },
            onUser = remember(lot,onUser){ AucLotUserClick(lot, onUser) },
            onBid = remember(onBid,lot){ AucLotBidClick(onBid, lot) },
            onBuy = remember(onBuy,lot){ AucLotBuyClick(onBuy, lot) },
            onCancel = remember(onCancel,lot){ AucLotCancelClick(onCancel, lot) }
        )
    }
}
