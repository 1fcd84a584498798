/*
 * Draws the NPC subtitle as one lazy list item. It reads game.npcSub each time the item composes
 * rather than keeping its own copy of the text.
 */
package ru.bradatro.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Subtitle row of the NPC action list in gold bold serif.
private class NpcSubtitle(private val game: GameWeb) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        // Unlike the section headers, this row has no background and keeps the text's case. It
        // also uses larger vertical padding and a bigger serif font.
        Text(
            game.npcSub,
            Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp),
            color = LD.gold,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Serif
        )
    }
}
