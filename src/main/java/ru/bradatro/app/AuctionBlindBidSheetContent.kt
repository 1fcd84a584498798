/*
 * Shows the blind-bid sheet for the lot in blindLot while that holder is non-null, and passes
 * aucState.needAgree to the sheet. The sheet returns gold, fur and an agree flag. The callback
 * closes the sheet, then calls load with the shared screen state and a makeblindbid action for the
 * lot.
 */
package ru.bradatro.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

class AuctionBlindBidSheetContent(
    private val blindLot: MutableState<ABlind?>,
    private val aucState: AucState,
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
        val blind = blindLot.value
        if (blind != null) {
            BlindBidSheet(
                blind,
                aucState.needAgree,
                { gold: Int, fur: Int, agree: Boolean ->
                    blindLot.value = null
                    // Gold is sent as form[money3] and fur as form[money2]. An unchecked agree
                    // sends null instead of 0: for example, agree=false gives form[agree] to null.
                    load(
                        base,
                        busy,
                        mode,
                        page,
                        titleQ,
                        ihave,
                        newPick,
                        reqState,
                        tick,
                        "action" to "makeblindbid",
                        "lot_id" to blind.id,
                        "form[money3]" to gold,
                        "form[money2]" to fur,
                        "form[agree]" to if (agree) 1 else null,
                        silent = true
                    )
                }
            )
        }
    }
}
