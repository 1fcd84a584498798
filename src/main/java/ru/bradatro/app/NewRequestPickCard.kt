/*
 * Renders one pick as a rounded, bordered, clickable grid card, finding the pick by index in items
 * and reporting taps through onPick.
 */
package ru.bradatro.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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

// Grid card for one pickable item: icon, title in quality colour and level.
internal class NewRequestPickCard(
    private val items: List<APick>,
    private val onPick: (APick) -> Unit,
) {

    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) = scope.run {
        // The index must lie inside the list, or List.get throws.
        val pick = items[index]

        // Clip comes before background so the fill keeps the rounded corners, and clickable sits
        // before padding so the whole card, padding included, takes taps. The click lambda is
        // remembered by onPick and pick, so it is rebuilt only when either changes.
        Column(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(CardBg)
                .border(1.dp, Frame, RoundedCornerShape(12.dp)).clickable(onClick = remember(onPick, pick) { AucNewRequestPickClick(onPick, pick) }).padding(8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            WinIcon(pick.img, pick.color, 56.dp)
            Spacer(Modifier.height(6.dp))
            // Long titles stop at two lines and end with an ellipsis.
            Text(
                pick.title,
                color = winQColor(pick.color),
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
            Text("ур. ${pick.level}", color = LD.dim, fontSize = 11.sp)
        }
    }
}
