/*
 * Renders a "Характеристики" section in the caller's Column, with one stat row per JSON object in
 * skills, each coloured by the sign of its value.
 */
package ru.bradatro.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.json.JSONArray

// Блок «Характеристики»: секция + строки title/value; значения с «-» — красным, остальные — зелёным.
internal class ArtifactSkillsContent(
    private val skills: JSONArray
)
{
    @Composable fun ColumnScope.Content() {
            WinSectionHeader("Характеристики")
            for (i in 0 until skills.length()) {
                // Entries that are not JSON objects are skipped, so a mixed array renders only its
                // objects.
                val s = skills.optJSONObject(i) ?: continue
                val v = str(s, "value")
                WinStatRow(
                    str(s, "title"), v,
                    if (v.startsWith("-")) WinTheme.danger else WinTheme.okGreen
                )
            }
    }
}
