/*
 * Adapts a per-item span function to the index-based form a lazy grid uses, reading each index
 * from the held list, so an out-of-range index throws.
 */
package ru.bradatro.app

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class ItemSpanLookup(private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan, private val items: List<Any?>) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
