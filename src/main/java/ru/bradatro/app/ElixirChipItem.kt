/*
 * Draws one elixir chip, taken from the JSON array by index, and draws nothing for a missing or
 * non-object entry. The chip is selected when its id equals arenaElState, and a tap stores that
 * id.
 */
package ru.bradatro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import org.json.JSONArray

// Чип выбора эликсира для арены.
internal class ElixirChipItem internal constructor(
    private val elixirs: JSONArray,
    private val arenaElState: MutableIntState,
) {
    @Composable
    operator fun LazyItemScope.invoke(i: Int) {
        val e = elixirs.optJSONObject(i) ?: return
        val id = e.optInt("id"); val title = e.str("title")
        WinChip(title, arenaElState.intValue == id) { arenaElState.intValue = id }
    }
}
