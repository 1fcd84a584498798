/*
 * Composes one sort chip for each key and label pair in items. The chip whose key equals
 * state.sort is marked selected and gets a direction suffix. Its click handler is remembered in
 * the composition and rebuilt only when onSort, the key, the selected flag or the state instance
 * changes, so an AucLotsSortClick never keeps a stale selected value.
 */
package ru.bradatro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

class AucLotsSortItem(
    internal val items: List<Any?>,
    internal val state: AucState,
    internal val onSort: Function2<String, String, Unit>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        // Dirty flags for the scope and the index
        var i = changed
        // If the caller has not already settled whether scope changed, the composer is asked, and
        // the answer is stored as bit 4 for changed or bit 2 for unchanged.
        if ((changed and 6) == 0) {
            i = changed or (if (composer.changed(scope)) 4 else 2)
        }
        // The same check is made for the index, using bit 32 for changed or bit 16 for unchanged.
        if ((changed and 48) == 0) {
            i = i or (if (composer.changed(index)) 32 else 16)
        }
        // The chip is skipped only when both checks report unchanged and the composer allows
        // skipping.
        if ((i and 147) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    i,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
                )
            }
            // Each item is treated as a Pair whose first value is the sort key and whose second
            // value is the visible label.
            val pair = items[index] as Pair<String, String>
            composer.startReplaceGroup(-1563613741)
            val key = pair.first
            val label = pair.second
            val selected = state.sort == key
            // Example: a selected chip with order "desc" gets the first suffix and any other order
            // gets the second, while unselected chips get none.
            val suffix = if (!selected) "" else if (state.order == "desc") " \u2193" else " \u2191"
            composer.startReplaceGroup(1057942821)
            // changedInstance compares state by identity, so a new AucState object rebuilds the
            // handler even when its fields are equal.
            val invalid = composer.changed(onSort) or composer.changed(key) or composer.changed(selected) or
                composer.changedInstance(state)
            var onClick = composer.rememberedValue()
            // Composer.Empty marks a slot that has never been filled, so the first composition
            // always creates the handler.
            if (invalid || onClick == Composer.Empty) {
                onClick = AucLotsSortClick(onSort, key, selected, state)
                composer.updateRememberedValue(onClick)
            }
            composer.endReplaceGroup()
            // The chip receives the label with its suffix, the selected flag and the remembered
            // handler.
            Chip(
                label + suffix,
                selected,
                false,
                onClick as Function0<Unit>,
                composer,
                0,
                4
            )
            // This closes the outer group opened before the pair was read; groups must close in
            // the reverse order of opening.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
