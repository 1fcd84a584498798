/*
 * Draws one lazy-list row for the JSON item at the given index: a clickable card with an icon and
 * a bold title taken from the item's fields. The selection is shared with the caller through three
 * state holders passed in, so a click here changes what the caller's screen shows.
 */
package ru.bradatro.app

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.material3.Text
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

// Picker row: tapping an item selects it with count 1 and closes the picker.
internal class MailItemContent(
    private val items: List<JSONObject>,
    private val picked: MutableState<JSONObject?>,
    private val pickedCnt: MutableIntState,
    private val pickOpen: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, idx: Int) {
        // idx must lie within items, or this throws.
        val o = items[idx]
        // The count is always reset to 1, even when the same item was already picked with another
        // count.
        WinCard(onClick = { picked.value = o; pickedCnt.intValue = 1; pickOpen.value = false }) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The badge uses the item's "cnt" field and falls back to 1 when the field is
                // absent; the same "color" string tints both the icon and the title.
                WinIcon(str(o, "img"), str(o, "color"), 42.dp, o.optInt("cnt", 1))
                Spacer(Modifier.width(10.dp))
                // weight(1f) lets the title fill whatever width is left after the 42 dp icon and
                // the 10 dp spacer.
                Text(str(o, "title"), color = winQColor(str(o, "color")),
                    fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            }
        }
    }
}
