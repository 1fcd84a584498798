/*
 * Builds the body of the bag sort dropdown, with one menu item for each BagSort entry. Each item's
 * label is a composable built from the option, whether it is the current sort, and the ascending
 * flag. A click hands the option, the shared preferences and the three state holders to pickSort.
 * The class is called as a composable lambda, so it only runs inside composition with the caller's
 * composer.
 */
package ru.bradatro.app

import android.content.SharedPreferences
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.AndroidMenu_androidKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.ComposableLambdaKt

private class BagSortMenuContent(
    private val prefs: SharedPreferences,
    private val sortByState: MutableState<BagSort>,
    private val sortAscState: MutableState<Boolean>,
    private val sortMenuOpenState: MutableState<Boolean>
) : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(
        dropdownScope: ColumnScope,
        composer: Composer,
        changed: Int
    ) {
        // Nothing changed since the last composition: skip this group.
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(
                -433756256,
                changed,
                -1,
                "ru.bradatro.app.BackpackScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (WinBackpack.kt:951)"
            )
        }
        val prefs = this.prefs
        val sortByState = this.sortByState
        val sortAscState = this.sortAscState
        val sortMenuOpenState = this.sortMenuOpenState
        // Entries are listed in BagSort declaration order. selected is true for at most one entry:
        // the one equal to sortByState's current value.
        for (option in BagSort.entries) {
            val selected = sortByState.value == option
            val text =
                ComposableLambdaKt.rememberComposableLambda(
                    1074979743,
                    true,
                    BagSortMenuItemContent(option, selected, sortAscState),
                    composer,
                    54
                )
            // The click lambda is cached in this replace group. It is rebuilt only when the prefs
            // instance or the option changes, or when nothing has been remembered yet, so
            // recompositions reuse the same lambda.
            composer.startReplaceGroup(-1241704954)
            val invalid = composer.changedInstance(prefs) or composer.changed(option)
            var onClick = composer.rememberedValue()
            if (invalid || onClick === Composer.Empty) {
                val click: () -> Unit =
                    { pickSortOnClick(option, prefs, sortByState, sortAscState, sortMenuOpenState) }
                composer.updateRememberedValue(click)
                onClick = click
            }
            composer.endReplaceGroup()
            // The final mask marks every argument after onClick as taking its default, so only
            // text and onClick are actually supplied.
            @Suppress("UNCHECKED_CAST")
            AndroidMenu_androidKt.DropdownMenuItem(
                text,
                onClick as Function0<Unit>,
                null,
                null,
                null,
                false,
                null,
                null,
                null,
                composer,
                0x6,
                0x1fc
            )
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd()
        }
    }

    /**
     * Only forwards the captured values. pickSort takes the option as its last argument rather
     * than its first.
     */
    private fun pickSortOnClick(
        option: BagSort,
        prefs: SharedPreferences,
        sortByState: MutableState<BagSort>,
        sortAscState: MutableState<Boolean>,
        sortMenuOpenState: MutableState<Boolean>
    ) {
        pickSort(prefs, sortByState, sortAscState, sortMenuOpenState, option)
    }
}
