/*
 * Shows the item sheet only while pick holds an item, and either action closes the sheet by
 * clearing pick first.
 */
package ru.bradatro.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class SheetContent(val pick: MutableState<SItem?>, val onArtifact: (userId: Int, artikulId: Int) -> Unit, val base: String, val busy: MutableState<Boolean>, val mode: MutableState<String>, val cat: MutableState<Int?>, val page: MutableIntState, val search: MutableState<String>, val req: MutableState<String>, val tick: MutableIntState) {
	@Composable
	fun ColumnScope.invoke() {
		pick.value?.let { item ->
			ItemSheet(item, {
				pick.value = null
				// Opens the artifact with user id 0 and the item's artikulId.
				onArtifact(0, item.artikulId)
			}) { amount ->
				pick.value = null
				// Calls storeLoad with an add_cart action carrying the item id and the
				// chosen amount, passing the shared screen state holders.
				storeLoad(base, busy, mode, cat, page, search, req, tick, "action" to "add_cart", "form[item_id]" to item.id, "form[amount]" to amount, flash = true)
			}
		}
	}
}
