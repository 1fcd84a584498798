/*
 * Lays out one gift as a single row: the icon, a fixed gap, then the title, with the icon and the
 * title both driven by the gift's color field.
 */
package ru.bradatro.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/**
 * Card content for a single gift: its icon and its title in the quality color.
 */
internal class GiftCardContent(
    private val gift: JSONObject,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The same color string is passed here and to winQColor below, so the icon and the
            // title follow one quality value.
            WinIcon(str(gift, "img"), str(gift, "color"), 44.dp)
            Spacer(Modifier.width(10.dp))
            // weight(1f) gives the title all the width left after the 44 dp icon and the 10 dp
            // spacer, so a long title wraps instead of pushing the icon out.
            Text(
                str(gift, "title"),
                color = winQColor(str(gift, "color")),
                fontWeight = FontWeight.Bold,
                fontSize = 14.sp,
                modifier = Modifier.weight(1f),
            )
        }
    }
}
