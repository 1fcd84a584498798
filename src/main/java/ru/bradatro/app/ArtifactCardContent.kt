/*
 * Renders an artifact's header from one JSON card inside the caller's Column. First comes an
 * icon-and-text row, then an optional price row, then an optional horizontally scrolling tag row.
 * All data comes from the constructor, and Content is a ColumnScope extension, so it must be
 * called from inside a Column's content. Each optional piece appears only when its source value is
 * usable: the subtitle when kind or level is non-blank, the durability bar when dur_max is
 * positive, and the lifetime line when expire is non-blank.
 */
package ru.bradatro.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONArray
import org.json.JSONObject

// Шапка артефакта: иконка, название, вид и уровень, полоса прочности,
// срок жизни, цена, теги.
internal class ArtifactCardContent(
    private val price: MPart?,
    private val tags: JSONArray,
    private val card: JSONObject,
    private val titleColor: Color
)
{
    @Composable fun ColumnScope.Content() {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // optInt falls back to a count of 1 when "cnt" is absent or not a number.
                WinIcon(str(card, "img"), str(card, "color"), 66.dp, card.optInt("cnt", 1))
                Spacer(Modifier.width(12.dp))
                // weight(1f) gives the text column all the row width left after the 66dp icon and
                // 12dp gap, so long titles wrap instead of pushing the icon away.
                Column(Modifier.weight(1f)) {
                    Text(
                        str(card, "title"), fontSize = 17.sp, color = titleColor,
                        fontWeight = FontWeight.Bold, fontFamily = FontFamily.Serif
                    )
                    // Blank parts become null and are dropped before joining. Kind "Меч" with
                    // level "3" gives "Меч · Уровень: 3", level alone gives "Уровень: 3", and both
                    // blank give an empty string that hides the line.
                    val sub = listOf(
                        str(card, "kind").ifBlank { null },
                        str(card, "level").takeIf { it.isNotBlank() }?.let { "Уровень: $it" }
                    ).filterNotNull().joinToString(" · ")
                    if (sub.isNotBlank()) Text(sub, fontSize = 12.sp, color = LD.dim, modifier = Modifier.padding(top = 2.dp))
                    // optInt yields 0 when dur_max is missing or non-numeric, so the bar is drawn
                    // only for a positive maximum and WinDurBar never gets a zero maximum.
                    val durMax = card.optInt("dur_max")
                    if (durMax > 0) {
                        Spacer(Modifier.height(4.dp))
                        // The current durability likewise defaults to 0 when "dur" is absent.
                        WinDurBar(card.optInt("dur"), durMax)
                    }
                    val expire = str(card, "expire")
                    if (expire.isNotBlank()) {
                        Text(
                            "Срок жизни: $expire", fontSize = 11.sp, color = WinTheme.warnAmber,
                            modifier = Modifier.padding(top = 3.dp)
                        )
                    }
                }
            }
            // A null price leaves out the whole row, including its spacer.
            if (price != null) {
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Цена: ", fontSize = 12.sp, color = LD.dim)
                    WinMoney(price, fontSize = 13.sp)
                }
            }
            if (tags.length() > 0) {
                Spacer(Modifier.height(8.dp))
                LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Each tag is read by index with optString, so a non-string entry is shown in
                    // its string form.
                    items(tags.length()) { i -> WinChip(tags.optString(i), tint = WinTheme.warnAmber) }
                }
            }
    }
}
