/*
 * Shows a pager in a grid cell using state.page and state.pages, and passes onPage along.
 */
package ru.bradatro.app

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyGridItemScope.StoreCatalogPager(
    state: StoreState,
    onPage: (Int) -> Unit
) {
    Pager(state.page, state.pages, onPage)
}
