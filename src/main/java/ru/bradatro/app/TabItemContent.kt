/*
 * Draws the chip for the tab at index i and takes its title, selection and a cached click handler
 * from the captured list.
 */
package ru.bradatro.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Content of one tab row item: a chip with the tab's title, marked with an arrow
 * for tabs that are not native, and selected when its id equals [selected].
 */
internal class TabItemContent(
    private val items: List<MTab>,
    private val selected: String,
    private val onPick: (MTab) -> Unit,
) {
    @Composable
    operator fun invoke(sc: RowScope, i: Int) {
        val t = items[i]
        // Keyed on onPick and t, this reuses one TabClickAction until either of them changes.
        val onClick = remember(onPick, t) { TabClickAction(onPick, t) }
        // A non-native tab titled "Forum" shows as "Forum ↗".
        Chip("${t.title}${if (t.native) "" else " ↗"}",
            t.id == selected, true, onClick)
    }
}
