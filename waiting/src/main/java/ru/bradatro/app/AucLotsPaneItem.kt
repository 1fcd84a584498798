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
    private val onArtifact: (ALot, Boolean) -> Unit,
    private val onUser: (ALot) -> Unit,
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
            onArtifact = remember(onArtifact,lot){{ onArtifact(lot, false) }},
            onUser = remember(lot,onUser){{ onUser(lot) }},
            onBid = remember(onBid,lot){{ onBid(lot) }},
            onBuy = remember(onBuy,lot){{ onBuy(lot) }},
            onCancel = remember(onCancel,lot){{ onCancel(lot) }}
        )
    }
}
