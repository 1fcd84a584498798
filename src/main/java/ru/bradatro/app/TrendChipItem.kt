/*
 * Draws one trend chip from the JSON array at index i and skips entries that are not objects.
 * Selection compares the entry's id with arenaTrendState, and a tap writes that id back.
 */
package ru.bradatro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import org.json.JSONArray

// Чип выбора направления для арены.
internal class TrendChipItem internal constructor(
    private val trends: JSONArray,
    private val arenaTrendState: MutableIntState,
) {
    @Composable
    operator fun LazyItemScope.invoke(i: Int) {
        val t = trends.optJSONObject(i) ?: return
        val id = t.optInt("id"); val title = t.str("title")
        WinChip(title, arenaTrendState.intValue == id) { arenaTrendState.intValue = id }
    }
}
