/*
 * Composes one sort chip for each key and label pair in items. The chip whose key equals
 * state.sort is marked selected and gets a direction suffix. Its click handler is remembered in
 * the composition and rebuilt only when onSort, the key, the selected flag or the state instance
 * changes, so an AucLotsSortClick never keeps a stale selected value.
 */
package ru.bradatro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class AucLotsSortItem(
    internal val items: List<Any?>,
    internal val state: AucState,
    internal val onSort: Function2<String, String, Unit>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Each item is treated as a Pair whose first value is the sort key and whose second
        // value is the visible label.
        @Suppress("UNCHECKED_CAST")
        val pair = items[index] as Pair<String, String>
        val key = pair.first
        val label = pair.second
        val selected = state.sort == key
        // Example: a selected chip with order "desc" gets the first suffix and any other order
        // gets the second, while unselected chips get none.
        val suffix = if (!selected) "" else if (state.order == "desc") " \u2193" else " \u2191"
        val onClick = remember(onSort, key, selected, state) { AucLotsSortClick(onSort, key, selected, state) }
        // The chip receives the label with its suffix, the selected flag and the remembered
        // handler.
        Chip(label + suffix, selected, false, onClick)
    }
}
