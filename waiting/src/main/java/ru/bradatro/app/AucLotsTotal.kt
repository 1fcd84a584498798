/*
 * Composes one lazy-list item that shows a fixed label followed by the lot count in state.total.
 * The count is read from state every time the item is composed, and the item is skipped entirely
 * when Compose reports that nothing has changed.
 */
package ru.bradatro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.unit.sp

internal class AucLotsTotal(
    internal val state: AucState,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, composer: Composer, changed: Int) {
        // When the changed bits report no change and the composer allows skipping, the previous
        // text is kept and state is not read.
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // Trace events are emitted only while a Compose trace is being recorded. The start and
            // end calls must stay paired inside this branch.
            if (isTraceInProgress()) {
                traceEventStart(
                    -1811725513,
                    changed,
                    -1,
                    "ru.bradatro.app.AucLotsPane.<anonymous>.<anonymous>.<anonymous> (Market.kt:959)"
                )
            }
            // In material3 Text the third argument is the colour, so the label is drawn in LD.dim
            // at 12 sp. The label string is rebuilt with state.total on each composition.
            Text(
                "\u041d\u0430\u0439\u0434\u0435\u043d\u043e \u043b\u043e\u0442\u043e\u0432: " + state.total,
                null,
                LD.dim,
                12.sp,
                null,
                null,
                null,
                0.toLong(),
                null,
                null,
                0.toLong(),
                0,
                false,
                0,
                0,
                null,
                null,
                composer,
                3456,
                0,
                131058
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
