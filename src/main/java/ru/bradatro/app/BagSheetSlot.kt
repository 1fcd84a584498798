/*
 * Reads the picked bag from the shared pickBag state and turns the sheet's two callbacks into side
 * effects. Both clear the pick first. One then calls onArtifact, and the other posts an add_cart
 * request through storeLoad with the shared store state holders.
 */
package ru.bradatro.app

import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Sheet content for the picked store bag. Shows [BagSheet] while a bag is selected.
 * Both actions close the sheet first: one opens the bag's artifact, the other adds
 * the chosen amount of the bag to the cart.
 */
internal class BagSheetSlot(
    private val pickBag: MutableState<SBag?>,
    private val store: StoreState,
    private val onArtifact: (id: Int, artikulId: Int) -> Unit,
    private val base: String,
    private val busy: MutableState<Boolean>,
    private val mode: MutableState<String>,
    private val cat: MutableState<Int?>,
    private val page: MutableIntState,
    private val search: MutableState<String>,
    private val req: MutableState<String>,
    private val tick: MutableIntState,
) {
    @Composable
    operator fun invoke(sheet: ColumnScope) {
        val b = selectedBag(pickBag)
        // With no bag picked, nothing is emitted and the sheet stays empty.
        if (b != null) {
            BagSheet(b, store.mode, {
                // b was read during composition, so its id and artikulId are still at hand after
                // the pick is cleared.
                setPickBag(pickBag, null)
                onArtifact(b.id, b.artikulId)
            }, { q ->
                setPickBag(pickBag, null)
                // q is the amount chosen in the sheet. The request sends b.id as form[item_id]
                // with flash = true and passes the same state holders as the cart sheet.
                storeLoad(base, busy, mode, cat, page, search, req, tick,
                    "action" to "add_cart", "form[item_id]" to b.id, "form[amount]" to q, flash = true)
            })
        }
    }
}
