/*
 * Draws the chip for the tab at one list position; tapping it calls onCat.
 */
package ru.bradatro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class ChipItemsContent(
	val items: List<MTab>,
	val state: StoreState,
	val onCat: (MTab) -> Unit,
) {
	@Composable
	fun invoke(scope: LazyItemScope, index: Int) {
		val tab = items[index]
		// The chip is selected only when search is empty and the tab id equals catId as a string.
		Chip(tab.title, state.search.isEmpty() && tab.id == state.catId.toString()) { onCat(tab) }
	}
}
