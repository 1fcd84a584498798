/*
 * Draws one hero stat section from JSON: a header from the group's title, then one WinStatRow per object
 * in items.
 */
package ru.bradatro.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import org.json.JSONArray
import org.json.JSONObject

class HeroScreenStatsContent(
    private val group: JSONObject,
    private val items: JSONArray
) {

    @Composable
    operator fun invoke(column: ColumnScope) {
        WinSectionHeader(str(group, "title"))
        for (i in 0 until items.length()) {
            // Entries that are not JSON objects are skipped rather than failing the section.
            val skill = items.optJSONObject(i) ?: continue
            val art = skill.optInt("art")
            val inj = skill.optInt("inj")
            // Only a negative injury value turns the row to the danger colour.
            val tone = if (inj < 0) WinTheme.danger else WinTheme.goldLight
            val self = skill.optInt("self")
            val suffix = StringBuilder().apply {
                append("База $self")
                // For self 10, art 3 and inj -2 this builds "База 10 · +3 вещи · -2 травмы". A
                // negative art already carries its minus sign, and zero parts are omitted.
                if (art != 0) append(" · ").append(if (art > 0) "+$art вещи" else "$art вещи")
                if (inj != 0) append(" · $inj травмы")
            }.toString()
            WinStatRow(
                label = str(skill, "title"),
                value = skill.optInt("value").toString(),
                tone = tone,
                subtitle = suffix
            )
        }
    }
}
