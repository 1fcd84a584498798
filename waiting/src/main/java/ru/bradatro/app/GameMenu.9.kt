/*
 * Keeps a per-category custom order of menu entries as lists of entry keys in a snapshot map.
 * orderedEntries applies that order, moveEntry rewrites it during a drag, saveOrder persists one
 * category to preferences under "menuOrder.<cat>", and resetOrder clears it from both. moveEntry
 * reads the grouped state, so that state should already reflect the current order.
 */
package ru.bradatro.app

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.unit.dp

// Entries of one category in the saved order; entries missing from the saved order
// follow after it, keeping their original relative order.
private fun orderedEntries(all: List<MEntry>, order: SnapshotStateMap<String, List<String>>, cat: String): List<MEntry> {
    val inCat = all.filter { it.cat == cat }
    val saved = order[cat] ?: return inCat
    // Unsaved entries get i + 10000, which sorts them after saved ones. The sort is stable.
    // Example: saved [b, a] and entries a, b, c give ranks 1, 0, 10002, so the result is b, a, c.
    val pos = saved.withIndex().associate { it.value to it.index }
    return inCat.withIndex()
        .sortedWith(compareBy<IndexedValue<MEntry>> { (i, e) -> pos[e.key] ?: (i + 10000) })
        .map { it.value }
}

// Moves the entry `from` to the place of `to` within a category.
private fun moveEntry(
    order: SnapshotStateMap<String, List<String>>,
    haptic: HapticFeedback,
    grouped: State<Map<String, List<MEntry>>>,
    cat: String,
    from: String,
    to: String,
) {
    // Does nothing if the category has no grouped entries.
    val entries = grouped.value[cat] ?: return
    val keys = entries.map { it.key }.toMutableList()
    val fromIdx = keys.indexOf(from)
    val toIdx = keys.indexOf(to)
    // Unknown keys or a move onto itself leave the order unchanged and give no haptic feedback.
    if (fromIdx >= 0 && toIdx >= 0 && fromIdx != toIdx) {
        keys.removeAt(fromIdx)
        // Example: [a, b, c], moving a onto c, gives [b, c] and then [b, c, a].
        keys.add(toIdx, from)
        order[cat] = keys
        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
    }
}

private fun saveOrder(order: SnapshotStateMap<String, List<String>>, prefs: SharedPreferences, cat: String) {
    val keys = order[cat]
    if (keys != null) {
        // Keys are joined with commas; apply() writes in the background.
        prefs.edit().putString("menuOrder.$cat", keys.joinToString(",")).apply()
    }
}

// Drops the saved order of the category being edited.
private fun resetOrder(order: SnapshotStateMap<String, List<String>>, prefs: SharedPreferences, editCat: MutableState<String?>) {
    // Throws if no category is being edited.
    val cat = editCat.value!!
    order.remove(cat)
    prefs.edit().remove("menuOrder.$cat").apply()
}

/**
 * A full-width cell that centres its content, with 2dp vertical padding.
 */
@Composable
private fun GridCell(content: @Composable () -> Unit) {
    Box(
        Modifier.fillMaxWidth()
            .padding(vertical = 2.dp),
        contentAlignment = Alignment.Center,
    ) { content() }

}
