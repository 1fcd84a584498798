/*
 * Draws one area link row by index: a round icon, the link name and a gold arrow, then a divider.
 * Tapping the row hands that link to game.go. Every row drawn by one instance shares the same icon
 * resource.
 */
package ru.bradatro.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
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

// One clickable link row of the area list; the name is dimmed while the area is not ready, unless gi is 2.
private class AreaItemContent(private val items: List<GameWeb.ALink>, private val game: GameWeb, private val icon: Int, private val gi: Int) {
    @Composable
    fun invoke(scope: LazyItemScope, itemIndex: Int) {
        val link = items[itemIndex]
        // Clickable comes before padding, so the padding is part of the tap area too. The lambda
        // captures this row's link, so a tap always goes to the link shown.
        Row(Modifier.fillMaxWidth().clickable { game.go(link) }.padding(horizontal = 12.dp, vertical = 9.dp), verticalAlignment = Alignment.CenterVertically) {
            // A null content description leaves the icon out of accessibility readouts. The clip
            // turns the 30 dp image into a circle.
            Image(painterResource(icon), null, Modifier.size(30.dp).clip(CircleShape))
            Spacer(Modifier.width(12.dp))
            // Weight 1 gives the name all the width left after the icon, spacer and arrow. For
            // example, with areaReady false and gi 1 the name is dim, but with gi 2 it uses the
            // normal text colour whatever areaReady is.
            Text(link.title, Modifier.weight(1.0f), color = if (!game.areaReady && gi != 2) LD.dim else LD.text, fontSize = 16.sp)
            Text("›", Modifier, LD.gold, 20.sp)
        }
        // The divider is emitted inside the same item after the Row, so each row carries its own
        // bottom line.
        HorizontalDivider(color = LD.panel2)
    }
}
