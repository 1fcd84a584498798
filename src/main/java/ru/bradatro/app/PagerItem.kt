/*
 * Puts a pager row into the lazy list, feeding it the current page, the page count and the page
 * callback.
 */
package ru.bradatro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class PagerItem(
    private val state: AucState,
    private val onPage: (Int) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) = Pager(state.page, state.pages, onPage)
}
