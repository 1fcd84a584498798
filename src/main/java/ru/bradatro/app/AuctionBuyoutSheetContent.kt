/*
 * Asks for confirmation before buying a lot outright, and renders only while buyLot holds a lot.
 * Confirming clears buyLot, then calls load with the shared screen state and a buyout action
 * naming the lot's id, in silent mode.
 */
package ru.bradatro.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

class AuctionBuyoutSheetContent(
    private val buyLot: MutableState<ALot?>,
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
        val lot = buyLot.value
        if (lot != null) {
            // Uses the same ConfirmSheet as the request cancellation, but here lot.buyout fills
            // the slot that the cancel sheet leaves null, and the flag before the callback is
            // false instead of true.
            ConfirmSheet(
                "Выкупить лот?",
                lot.title,
                lot.img,
                lot.color,
                lot.n,
                lot.buyout,
                "Предмет придёт на почту",
                "Выкупить",
                false,
                {
                    buyLot.value = null; load(
                    base,
                    busy,
                    mode,
                    page,
                    titleQ,
                    ihave,
                    newPick,
                    reqState,
                    tick,
                    "action" to "buyout",
                    "lot_id" to lot.id,
                    silent = true
                )
                }
            )
        }
    }
}
