/*
 * Shows the bid sheet for the lot in bidLot while that holder is non-null. Submitting closes the
 * sheet, then calls load with the shared screen state and a bid action for that lot.
 */
package ru.bradatro.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

class AuctionBidSheetContent(
    private val bidLot: MutableState<ALot?>,
    private val base: String,
    private val busy: MutableState<Boolean>,
    private val mode: MutableState<String>,
    private val page: MutableIntState,
    private val titleQ: MutableState<String>,
    private val ihave: MutableState<Boolean>,
    private val newPick: MutableState<APick?>,
    private val reqState: MutableState<String>,
    private val tick: MutableIntState
) {
    @Composable
    fun ColumnScope.Content() {
        val lot = bidLot.value
        if (lot != null) {
            BidSheet(
                lot,
                { amount: String ->
                    bidLot.value = null; load(
                    base,
                    busy,
                    mode,
                    page,
                    titleQ,
                    ihave,
                    newPick,
                    reqState,
                    tick,
                    "action" to "bid",
                    "lot_id" to lot.id,
                    "bid" to amount,
                    silent = true
                )
                }
            )
        }
    }
}
