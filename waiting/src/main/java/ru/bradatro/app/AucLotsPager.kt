/*
 * Composes the pager item of the lot list. It gives Pager the current page and the page count from
 * AucState, and passes onPage along unchanged.
 */
package ru.bradatro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class AucLotsPager(
    internal val state: AucState,
    internal val onPage: Function1<Int, Unit>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, composer: Composer, changed: Int) {
        // When the changed bits report no change and the composer allows skipping, the previous
        // pager is kept.
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -883164114,
                    changed,
                    -1,
                    "ru.bradatro.app.AucLotsPane.<anonymous>.<anonymous>.<anonymous> (Market.kt:964)"
                )
            }
            // state.page and state.pages are read at composition time, so the pager shows whatever
            // state holds at that moment.
            Pager(state.page, state.pages, onPage, composer, 0)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
