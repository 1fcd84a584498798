/*
 * Shows SellRequestSheet for the request in sellReq and turns the chosen quantity into a sell
 * action, sent through load with the request id.
 */
package ru.bradatro.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

@Composable
internal fun ColumnScope.SellRequestSheetContent(
    sellReq: MutableState<AReq?>, base: String, busy: MutableState<Boolean>, mode: MutableState<String>,
    page: MutableIntState, titleQ: MutableState<String>, ihave: MutableState<Boolean>, newPick: MutableState<APick?>,
    req: MutableState<String>, tick: MutableIntState,
) {
    val request = sellReq.value
    if (request != null) {
        // Clearing sellReq first closes the sheet on the next recomposition, since it is drawn
        // only while that state is non-null.
        val sell: (Int) -> Unit = { n ->
            sellReq.value = null
            load(
                base, busy, mode, page, titleQ, ihave, newPick, req, tick,
                "action" to "sell", "request_id" to request.id, "n" to n, silent = true,
            )
        }
        SellRequestSheet(request, sell)
    }
}
