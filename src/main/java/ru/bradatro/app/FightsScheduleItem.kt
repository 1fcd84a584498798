/*
 * Renders the closed-arena notice card, whose body depends on the JSON schedule array. An empty
 * array shows a hint to check back later. Otherwise the card shows a heading followed by one stat
 * row per schedule entry.
 */
package ru.bradatro.app

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONArray

/**
 * Компонент для отображения расписания игр в списке
 */
@Composable
internal fun FightsScheduleItem(schedule: JSONArray) {
    WinCard(borderColor = WinTheme.warnAmber) {
        Text(
            "Арена равных сейчас закрыта",
            color = WinTheme.goldLight,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Serif,
        )
        // An empty array is the only case that shows the fallback hint. A non-empty array always
        // shows the heading, even if none of its elements turn out to be objects.
        if (schedule.length() == 0) {
            Text(
                "Загляните позже — следите за объявлениями в чате.",
                color = LD.dim,
                fontSize = 12.sp,
                modifier = Modifier.padding(top = 4.dp),
            )
        } else {
            Spacer(Modifier.height(6.dp))
            Text(
                "Расписание следующих игр:",
                color = LD.gold,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
            )
            for (i in 0 until schedule.length()) {
                // Elements that are not JSON objects are skipped rather than ending the loop.
                val s = schedule.optJSONObject(i) ?: continue
                // The row label joins day and date with a middle dot, so day D and date X read "D
                // · X", and duration fills the value column.
                WinStatRow(
                    label = "${s.str("day")} · ${s.str("date")}",
                    value = s.str("duration"),
                    tone = LD.text,
                )
            }
        }
    }
}
