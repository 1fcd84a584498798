/*
 * Shows one NPC action as a full-width outlined button item. Pressing it passes that same action
 * object back to game.act.
 */
package ru.bradatro.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Outlined button that performs one NPC action.
private class NpcActionButton(private val act: GameWeb.NAct, private val game: GameWeb) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        // The 12 dp horizontal padding matches the area link rows, so the buttons line up with
        // them.
        WinOutlined(
            act.text,
            { game.act(act) },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 5.dp),
            height = 46.dp,
        )
    }
}
