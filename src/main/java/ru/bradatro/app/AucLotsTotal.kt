/*
 * Composes one lazy-list item that shows a fixed label followed by the lot count in state.total.
 * The count is read from state every time the item is composed.
 */
package ru.bradatro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal class AucLotsTotal(
    internal val state: AucState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The label is drawn in LD.dim at 12 sp and rebuilt with state.total on each composition.
        Text(
            "\u041d\u0430\u0439\u0434\u0435\u043d\u043e \u043b\u043e\u0442\u043e\u0432: " + state.total,
            color = LD.dim,
            fontSize = 12.sp,
        )
    }
}
