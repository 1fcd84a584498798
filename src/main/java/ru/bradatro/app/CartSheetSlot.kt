/*
 * Renders the cart sheet and maps each of its four callbacks to one storeLoad request. Each
 * request names an action and, for row actions, sends the cart row id as ref. Every request sets
 * flash = true and passes the shared store state holders.
 */
package ru.bradatro.app

import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Sheet content for the store cart. Every cart action (change amount, delete a row,
 * clear the cart, check out) is sent to the store as a request.
 */
internal class CartSheetSlot(
    private val store: StoreState,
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
        // The busy flag comes from isBusy. In the callbacks, c is a cart row and q is its new
        // amount.
        CartSheet(store, isBusy(busy), { c, q ->
            storeLoad(base, busy, mode, cat, page, search, req, tick,
                "action" to "set_cart_amount", "ref" to c.id, "form[amount]" to q, flash = true)
        }, { c ->
            storeLoad(base, busy, mode, cat, page, search, req, tick,
                "action" to "delete_cart", "ref" to c.id, flash = true)
        }, {
            // Sends only the action, with no row ref.
            storeLoad(base, busy, mode, cat, page, search, req, tick, "action" to "clear_cart", flash = true)
        }, {
            // Checkout is sent as action "go", also without a ref.
            storeLoad(base, busy, mode, cat, page, search, req, tick, "action" to "go", flash = true)
        })
    }
}
