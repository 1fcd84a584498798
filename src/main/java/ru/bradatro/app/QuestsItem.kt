/*
 * Renders one quest from a JSON array as a tappable card in a lazy list. The card always shows tag
 * chips, the title, the current goal and any cooldown, and shows the description, completed stages
 * and a cancel button only when expanded. Expansion is shared through expandedId, which holds the
 * id of the single open quest, so opening one card collapses any other. Cancelling only stores the
 * quest's id and title in confirmCancel for the caller to confirm.
 */
package ru.bradatro.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlin.Pair

import org.json.JSONArray

@Composable
fun LazyItemScope.QuestsItem(
    list: JSONArray,
    expandedId: MutableIntState,
    confirmCancel: MutableState<Pair<Int, String>?>,
    index: Int
) {
    // A missing or non-object entry at this index renders nothing.
    val q = list.optJSONObject(index) ?: return
    val qid = q.optInt("id")
    val main = q.optBoolean("main")
    // Only the card whose id equals expandedId shows its details; for example, expandedId 5 opens
    // quest 5 and leaves quest 7 collapsed.
    val expanded = expandedId.intValue == qid
    // A non-blank cooldown shows the amber line below whether or not the card is expanded.
    val cd = str(q, "cooldown")
    // Tapping the card toggles it: collapse if open, otherwise expand this quest
    WinCard(borderColor = if (main) LD.gold else WinTheme.cardBorder, onClick = { expandedId.intValue = if (expanded) 0 else qid }) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Weight 1f gives the chips and title all remaining width, keeping the arrow pinned at
            // the right edge.
            Column(Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    if (main) WinChip("Сюжет", true)
                    if (q.optBoolean("clan")) WinChip("Клан", tint = LD.ice)
                    if (q.optBoolean("avail")) WinChip("Доступен", tint = WinTheme.okGreen)
                }
                Spacer(Modifier.height(3.dp))
                Text(str(q, "title"), fontSize = 15.sp, fontWeight = FontWeight.Bold, color = WinTheme.goldLight, fontFamily = FontFamily.Serif)
            }
            Text(if (expanded) "▲" else "▼", fontSize = 12.sp, color = LD.dim)
        }
        val goal = str(q, "goal")
        if (goal.isNotBlank()) {
            Spacer(Modifier.height(6.dp))
            Text("Текущая цель: $goal", fontSize = 12.sp, fontWeight = FontWeight.Medium, color = WinTheme.okGreen)
        }
        if (cd.isNotBlank()) Text("Доступно через: $cd", fontSize = 12.sp, color = WinTheme.warnAmber, modifier = Modifier.padding(top = 4.dp))
        if (expanded) {
            val text = str(q, "text")
            if (text.isNotBlank()) {
                Spacer(Modifier.height(8.dp))
                Text(text, fontSize = 13.sp, color = LD.text, lineHeight = 19.sp)
            }
            val passed = q.optJSONArray("passed")
            // The header and stage list are skipped when "passed" is absent or empty.
            if (passed != null && passed.length() > 0) {
                Spacer(Modifier.height(8.dp))
                Text("Выполненные этапы:", fontSize = 11.sp, fontWeight = FontWeight.Bold, color = LD.dim)
                for (i in 0 until passed.length()) {
                    Text("✓ ${passed.optString(i)}", fontSize = 12.sp, color = LD.dim, modifier = Modifier.padding(top = 2.dp))
                }
            }
            if (q.optBoolean("can_cancel")) {
                Spacer(Modifier.height(10.dp))
                // This only records the id and title; the real cancellation waits on whoever
                // observes confirmCancel.
                WinOutlined("Отказаться от задания", { confirmCancel.value = qid to str(q, "title") }, Modifier.fillMaxWidth(), danger = true, height = 38.dp)
            }
        }
    }
}
