/*
 * Grid cell showing a pager driven by the state's current page and page count.
 */
package ru.bradatro.app

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

class AucNewLotPagerItem(
    private val s: AucState,
    private val onPage: (Int) -> Unit
) {
    @Composable
    fun LazyGridItemScope.Content() {
        Pager(s.page, s.pages, onPage)
    }
}
