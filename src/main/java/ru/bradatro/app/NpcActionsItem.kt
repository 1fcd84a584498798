/*
 * Renders one lazy-list row of equal-width outlined buttons, made only from the NPC actions of
 * kind 4 or 5, each passing its action to game.act.
 */
package ru.bradatro.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun LazyItemScope.NpcActionsItem(
    acts: List<GameWeb.NAct>,
    game: GameWeb
) {
    Row(
        Modifier.fillMaxWidth().padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Descending sort puts kind 5 ("К квестам") buttons left of kind 4 ones; if nothing
        // matches, an empty padded row remains.
        acts.filter { it.kind == 5 || it.kind == 4 }
            .sortedByDescending { it.kind }
            .forEach { a ->
                val lbl = if (a.kind == 4) "В локацию" else "К квестам"
                // weight(1f) splits the row width evenly among however many buttons survive the
                // filter.
                WinOutlined(lbl, { game.act(a) }, Modifier.weight(1f), height = 44.dp)
            }
    }
}
