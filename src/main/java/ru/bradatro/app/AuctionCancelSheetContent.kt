/*
 * Shows a confirmation sheet for withdrawing the auction request held in cancelReq, and renders it
 * only while that holder is non-null. Confirming clears the holder, then calls load with the
 * shared screen state and a request_cancel action carrying the request's id, in silent mode.
 */
package ru.bradatro.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

class AuctionCancelSheetContent(
    private val cancelReq: MutableState<AReq?>,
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
        // Read once per composition. The confirm lambda captures this snapshot, so req.id is still
        // available after the holder is cleared.
        val req = cancelReq.value
        if (req != null) {
            ConfirmSheet(
                "Отменить заявку?",
                req.title,
                req.img,
                req.color,
                req.n,
                null,
                "Налог за размещение не возвращается",
                "Отменить",
                true,
                {
                    // Nulling the holder first closes the sheet on the next recomposition, because
                    // Content renders nothing for null.
                    cancelReq.value = null; load(
                    base,
                    busy,
                    mode,
                    page,
                    titleQ,
                    ihave,
                    newPick,
                    reqState,
                    tick,
                    "action" to "request_cancel",
                    "request_id" to req.id,
                    silent = true
                )
                }
            )
        }
    }
}
