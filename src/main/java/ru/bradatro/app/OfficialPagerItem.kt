/*
 * Draws the shared Pager inside a lazy-list item from the current page and page count in state,
 * and passes page picks on to onPage.
 */
package ru.bradatro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// List item that shows the pager of the official auction pane.
internal class OfficialPagerItem(
    private val state: AucState,
    private val onPage: (Int) -> Unit,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope) = scope.run { Pager(state.page, state.pages, onPage) }
}
