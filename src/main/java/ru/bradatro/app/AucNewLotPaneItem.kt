/*
 * Draws one selectable pick as a rounded card in a lazy grid, showing an icon, a title and a level
 * line tinted by the pick's quality color. Tapping the card passes the pick to onPick. Content
 * looks items up by index, so the grid must size itself from the same list.
 */
package ru.bradatro.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class AucNewLotPaneItem(
    private val items: List<APick>,
    private val onPick: (APick) -> Unit
) {
    @Composable
    fun LazyGridItemScope.Content(index: Int) {
        val pick = items[index]
        // winQColor maps the pick's color field, and that one result tints both the icon and the
        // title.
        val color = winQColor(pick.color)
        val shape = RoundedCornerShape(12.dp)
        Column(
            Modifier.fillMaxWidth().clip(shape).background(CardBg)
                .border(1.dp, Frame, shape)
                .clickable(onClick = remember(onPick,pick){ AucNewLotPickClick(onPick, pick) }).padding(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            WinIcon(pick.img, pick.color, 56.dp)
            Spacer(Modifier.height(6.dp))
            Text(
                pick.title,
                color = color,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            // Blank parts are dropped before joining. A pick with level 3 and cnt 1 shows "ур. 3",
            // and with cnt 4 it shows "ур. 3 · ×4".
            Text(
                listOf("ур. ${pick.level}", if (pick.cnt > 1) "×${pick.cnt}" else "")
                    .filter { it.isNotBlank() }.joinToString(" · "),
                color = LD.dim,
                fontSize = 11.sp
            )
        }
    }
}
