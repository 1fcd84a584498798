/*
 * Draws the shared Pager inside a lazy-grid item from the current page and page count in state,
 * and passes page picks on to onPage.
 */
package ru.bradatro.app

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

// Grid item that shows the pager of the new-request pane.
internal class NewRequestPagerItem(
    private val state: AucState,
    private val onPage: (Int) -> Unit,
) {

    @Composable
    operator fun invoke(scope: LazyGridItemScope) = scope.run { Pager(state.page, state.pages, onPage) }
}
