/*
 * Draws the item card at one grid position; tapping it passes that item to onPick.
 */
package ru.bradatro.app

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class GridItemsContent(val items: List<SItem>, val onPick: (SItem) -> Unit) {
	@Composable
	fun invoke(scope: LazyGridItemScope, index: Int) {
		val item = items[index]
		ItemCard(item, remember(onPick, item) { StoreCatalogPickClick(onPick, item) })
	}
}
