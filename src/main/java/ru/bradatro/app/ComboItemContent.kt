/*
 * Draws one combo entry of a lazy list as a card: a bold title row with an optional level chip,
 * then the sequence and description lines, each shown only when it has text.
 */
package ru.bradatro.app

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONArray
import org.json.JSONObject

private class ComboItemContent(
    private val combos: JSONArray
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val item = combos.optJSONObject(index)
        // A missing or non-object entry yields null here, so nothing is drawn for that index.
        if (item != null) {
            WinCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The weight takes the row's spare width, which keeps the chip against the
                    // end.
                    Text(str(item, "title"), color = WinTheme.goldLight, fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    val level = item.optInt("level")
                    // optInt returns 0 when level is absent or not numeric, so only positive
                    // levels show a chip; level 3 shows "Ур. 3".
                    if (level > 0) WinChip("Ур. $level")
                }
                val seq = str(item, "seq")
                // Blank values are skipped so no empty labelled line appears.
                if (seq.isNotBlank()) {
                    Text("Комбинация: $seq", color = LD.ice, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 4.dp))
                }
                val desc = str(item, "desc")
                if (desc.isNotBlank()) {
                    Text(desc, color = LD.dim, fontSize = 12.sp, modifier = Modifier.padding(top = 3.dp))
                }
            }
        }
    }
}
