/*
 * Renders one effect from a JSON object as a row: an icon with a count, then a text column with a
 * colored title, an optional status line and an optional description, where each optional line is
 * left out when its text is blank.
 */
package ru.bradatro.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.json.JSONObject

@Composable
fun ColumnScope.EffectsCardContent(eff: JSONObject) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The count falls back to 1 when "cnt" is missing or not a number.
        WinIcon(str(eff, "img"), str(eff, "color"), 48.dp, eff.optInt("cnt", 1))
        Spacer(Modifier.width(10.dp))
        // Weight 1 gives the text column the width left after the 48dp icon and the spacer.
        Column(Modifier.weight(1f)) {
            Text(str(eff, "title"), color = winQColor(str(eff, "color")),
                 fontWeight = FontWeight.Bold, fontSize = 14.sp)
            // "Осталось: N" для rest, "До конца боя" для del_after_fight.
            val rest = str(eff, "rest")
            val tail = buildString {
                if (rest.isNotBlank()) append("Осталось: $rest")
                if (eff.optBoolean("del_after_fight")) {
                    // The separator appears only after the rest text, so rest "3" with the flag
                    // gives "Осталось: 3 · До конца боя".
                    if (isNotEmpty()) append(" · ")
                    append("До конца боя")
                }
            }
            // If neither part was appended, no status line is drawn.
            if (tail.isNotBlank())
                Text(tail, color = WinTheme.warnAmber, fontSize = 11.sp)
            val desc = str(eff, "desc")
            if (desc.isNotBlank())
                Text(desc, color = LD.dim, fontSize = 12.sp, maxLines = 2,
                     overflow = TextOverflow.Ellipsis)
        }
    }
}
