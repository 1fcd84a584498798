/*
 * Turns an item-based span function into an index-based one by looking up items[index] and passing
 * the scope through unchanged.
 */
package ru.bradatro.app

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class GridItemsSpan(val span: (LazyGridItemSpanScope, SItem) -> GridItemSpan, val items: List<SItem>) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
	override fun invoke(scope: LazyGridItemSpanScope, index: Int) = span(scope, items[index])
}
