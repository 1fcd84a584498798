/*
 * Asks the user to confirm withdrawing the lot held in cancelLot and, on confirmation, sends a
 * cancel action for that lot's id through load.
 */
package ru.bradatro.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

@Composable
internal fun ColumnScope.CancelLotSheet(
    cancelLot: MutableState<ALot?>, base: String, busy: MutableState<Boolean>, mode: MutableState<String>,
    page: MutableIntState, titleQ: MutableState<String>, ihave: MutableState<Boolean>, newPick: MutableState<APick?>,
    req: MutableState<String>, tick: MutableIntState,
) {
    // Copying the state into a local lets the null check smart-cast it, and keeps the captured lot
    // valid after cancelLot is cleared.
    val lot = cancelLot.value
    // While cancelLot is null, nothing is emitted.
    if (lot != null) {
        val cancel = {
            cancelLot.value = null
            load(
                base, busy, mode, page, titleQ, ihave, newPick, req, tick,
                "action" to "cancel", "lot_id" to lot.id, silent = true,
            )
        }
        ConfirmSheet(
            "Снять лот с аукциона?",
            lot.title, lot.img, lot.color, lot.n, lot.cancel, "Налог за снятие не возвращается", "Снять лот",
            true, cancel,
        )
    }
}
