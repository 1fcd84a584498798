/*
 * Turns a per-pick span function into the grid's scope-and-index form by looking up the pick at
 * that index; an out-of-range index throws.
 */
package ru.bradatro.app

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class AucNewLotPaneSpan(
    private val span: LazyGridItemSpanScope.(APick) -> GridItemSpan,
    private val items: List<APick>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int) =
        span(scope, items[index])

}
