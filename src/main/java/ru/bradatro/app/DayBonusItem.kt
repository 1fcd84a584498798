/*
 * Renders one day of a daily-bonus list as a card, reading all data from a JSON array of day
 * objects. The border colour and status badge show whether the day is current, already received or
 * upcoming. Optional money and a horizontal row of reward icons follow. Tapping a reward pushes an
 * artifact window onto the shared WinStack.
 */
package ru.bradatro.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONArray

/**
 * Holds the days array and the window stack, and is invoked once per list index from a lazy list
 * item scope.
 */
class DayBonusItem(private val days: JSONArray, private val stack: WinStack) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index with no JSON object, whether out of range or not an object, renders nothing
        // instead of throwing.
        val d = days.optJSONObject(index) ?: return
        val cur = d.optBoolean("current")
        val rec = d.optBoolean("received")
        // A missing rewards array becomes an empty one, so the reward row below is skipped.
        val rewards = d.optJSONArray("rewards") ?: JSONArray()
        val m = parseMPart(d.optJSONObject("money"))
        // Current takes priority over received, so a day with both flags gets the gold border and
        // the "Сегодня!" chip.
        WinCard(borderColor = if (cur) LD.gold else if (rec) WinTheme.okGreen.copy(.6f) else WinTheme.cardBorder) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("День ${d.optInt("day")}", color = if (cur) WinTheme.goldTitle else LD.text,
                    fontSize = 15.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Serif, modifier = Modifier.weight(1f))
                if (cur) WinChip("Сегодня!", true)
                else if (rec) WinChip("✓ Получено", tint = WinTheme.okGreen)
                else Text("Скоро", color = LD.dim, fontSize = 11.sp)
            }
            if (m != null) { Spacer(Modifier.height(6.dp)); WinMoney(m, 14.sp, WinTheme.goldLight) }
            if (rewards.length() > 0) {
                Spacer(Modifier.height(8.dp))
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(rewards.length()) { i ->
                        val r = rewards.optJSONObject(i) ?: return@items
                        // When "artikul_id" is absent, optInt yields 0 and that value is still
                        // pushed.
                        Row(Modifier.clickable { stack.push(Win.Artifact(artikulId = r.optInt("artikul_id"))) },
                            verticalAlignment = Alignment.CenterVertically) {
                            // The count defaults to 1 when "cnt" is missing.
                            WinIcon(r.str("img"), r.str("color"), 44.dp, r.optInt("cnt", 1))
                            Spacer(Modifier.width(6.dp))
                            Text(r.str("title"), color = winQColor(r.str("color")), fontSize = 12.sp, maxLines = 2,
                                overflow = TextOverflow.Ellipsis, modifier = Modifier.widthIn(max = 140.dp))
                        }
                    }
                }
            }
        }
    }
}
