/*
 * Draws the tappable row for the action at index in items: a leading icon, the action text, and a
 * gold chevron, followed by a divider. Tapping the row sends that action to game.act, and k == 1
 * selects a smaller text size and an emoji fallback icon.
 */
package ru.bradatro.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun LazyItemScope.NpcActionRow(
    items: List<GameWeb.NAct>,
    game: GameWeb,
    k: Int,
    index: Int
) {
    // index must lie inside items, or this lookup throws.
    val a = items[index]
    // clickable comes before padding, so the padded area also reacts to taps.
    Row(
        Modifier.fillMaxWidth().clickable { game.act(a) }
            .padding(horizontal = 12.dp, vertical = 9.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The action's own image always wins; without one, k picks between the emoji and the
        // circular character drawable.
        if (a.img.isNotEmpty()) {
            GameImg(a.img, Modifier.width(40.dp).height(26.dp))
        } else if (k == 1) {
            Text("💬", Modifier.width(30.dp), fontSize = 20.sp)
        } else {
            Image(
                painterResource(R.drawable.tm_character), null,
                Modifier.size(30.dp).clip(CircleShape)
            )
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text all width left after the icon and chevron, pinning the chevron
        // to the right edge.
        Text(
            a.text, Modifier.weight(1f), color = LD.text,
            fontSize = if (k == 1) 15.sp else 16.sp
        )
        Text("›", color = LD.gold, fontSize = 20.sp)
    }
    // The divider sits outside the Row, so it spans below the whole row.
    HorizontalDivider(color = LD.panel2)
}
