/*
 * Renders one sort chip per key-label pair, adding an arrow to the active one and reporting the
 * key and next order on tap.
 */
package ru.bradatro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class SortHeaderContent(
    private val items: List<Pair<String, String>>,
    private val state: AucState,
    private val onSort: (String, String) -> Unit
) {
    @Composable
    operator fun invoke(scope: (LazyItemScope), i: Int) {
        val (key, label) = items[i]
        val selected = state.sort == key
        val l = label + if (selected) (if (state.order == "desc") " ↓" else " ↑") else ""
        // A newly chosen key starts at asc; tapping the active key switches desc to asc and
        // anything else to desc.
        Chip(l, selected) { onSort(key, if (!selected) "asc" else if (state.order == "desc") "asc" else "desc") }
    }
}
