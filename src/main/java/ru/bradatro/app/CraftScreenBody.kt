/*
 * Renders the craft tab from a craftData JSON object by checking a chain of conditions in order
 * and stopping at the first empty state that applies. The order is: data not yet loaded, no
 * professions, a selected profession without recipes, then no recipes. The mode state holds the id
 * of the selected profession. The filter state holds "all" or "favorite". Each recipe card passes
 * the shared states on to CraftRecipeContent, which handles the actions for that recipe.
 */
package ru.bradatro.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope

import org.json.JSONArray
import org.json.JSONObject

/**
 * Craft tab body — profession tabs, favorites filter and recipe list.
 */
@Composable
internal fun ColumnScope.CraftScreenBody(
    craftData: JSONObject?,
    mode: MutableIntState,
    stack: WinStack,
    scope: CoroutineScope,
    err: MutableState<String>,
    tick: MutableIntState,
    filter: MutableState<String>,
    busy: MutableState<Boolean>,
    notice: MutableState<String>,
    craftSheet: MutableState<JSONObject?>,
    data: MutableState<JSONObject?>,
    craftAmt: MutableIntState,
) {
    // While craftData is null, a loading view shows err, and its retry only increments the
    // caller's tick counter.
    if (craftData == null) { WinCenterLoad(err.value) { tick.intValue++ }; return }
    val profs = craftData.optJSONArray("profs") ?: JSONArray()
    if (profs.length() == 0) { WinEmpty("⚒", "Профессии не изучены", "Изучите профессию у мастеров в локациях игры"); return }
    val profList = (0 until profs.length()).mapNotNull { profs.optJSONObject(it) }
    // Tab keys are profession ids as strings, and labels add the skill, so title "X" with skill
    // 120 becomes "X (120)".
    val tabs = profList.map { MTab(it.optInt("id").toString(), it.str("title") + " (" + it.optInt("skill") + ")") }
    // A key that does not parse as a number sets mode to 0.
    WinTabs(tabs, mode.intValue.toString(), { mode.intValue = it.toIntOrNull() ?: 0 })
    // If no profession id equals mode, for example when mode is 0 and no profession has id 0, prof
    // is null and the recipe list is still shown.
    val prof = profList.firstOrNull { it.optInt("id") == mode.intValue }
    // optBoolean returns false for a missing is_craft key, so such a profession gets the
    // non-crafting message.
    if (prof != null && !prof.optBoolean("is_craft")) {
        WinEmpty("⛏", prof.str("title") + " — навык " + prof.optInt("skill"), "Эта профессия является добывающей или вспомогательной (без рецептов создания).")
        return
    }
    // Favorites filter chips
    Row(Modifier.padding(horizontal = 12.dp, vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        WinChip("Все рецепты", filter.value == "all") { filter.value = "all" }
        WinChip("★ Избранные", filter.value == "favorite") { filter.value = "favorite" }
    }
    val rs = craftData.optJSONArray("recipes") ?: JSONArray()
    // The filter is not applied here, and its value only chooses the hint shown when the list is
    // empty.
    if (rs.length() == 0) { WinEmpty("📜", "Рецептов нет", if (filter.value == "favorite") "Добавьте рецепты в избранное звёздочкой ★" else "Изучите рецепты из рюкзака"); return }
    LazyColumn(Modifier.weight(1f).fillMaxWidth(), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        items(rs.length()) { i ->
            val r = rs.optJSONObject(i) ?: return@items
            val cid = r.optInt("id"); val can = r.optBoolean("can_craft"); val isFav = r.optBoolean("favorite")
            val ings = r.optJSONArray("ings") ?: JSONArray(); val cooldown = r.str("cooldown")
            WinCard(borderColor = if (can) LD.gold.copy(alpha = 0.7f) else WinTheme.cardBorder) {
                CraftRecipeContent(ings = ings, stack = stack, can = can, r = r, scope = scope, mode = mode, rid = cid, cd = cooldown, fav = isFav, busy = busy, err = err, notice = notice, craftSheet = craftSheet, filter = filter, data = data, craftAmt = craftAmt)
            }
        }
    }
}
