/*
 * Composes the pager item of the lot list. It gives Pager the current page and the page count from
 * AucState, and passes onPage along unchanged.
 */
package ru.bradatro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class AucLotsPager(
    internal val state: AucState,
    internal val onPage: Function1<Int, Unit>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // state.page and state.pages are read at composition time, so the pager shows whatever
        // state holds at that moment.
        Pager(state.page, state.pages, onPage)
    }
}
