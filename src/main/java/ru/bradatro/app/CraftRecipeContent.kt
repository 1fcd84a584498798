/*
 * Renders the detail card for one crafting recipe held as JSON. The card has a header with icon,
 * title, skill requirement, cooldown and a favourite star, then a horizontal ingredient strip,
 * then either a craft button or a reason the recipe can't be made. Tapping the icon or an
 * ingredient pushes a window onto the shared WinStack. The star and single crafts send requests
 * through craftScreenDoAct with the shared state holders, while multi-craft recipes only prepare
 * craftAmt and craftSheet.
 */
package ru.bradatro.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray
import org.json.JSONObject

@Composable
internal fun ColumnScope.CraftRecipeContent(
    ings: JSONArray, r: JSONObject, stack: WinStack, rid: Int, fav: Boolean, cd: String, can: Boolean,
    busy: MutableState<Boolean>, err: MutableState<String>, notice: MutableState<String>,
    craftSheet: MutableState<JSONObject?>, mode: MutableIntState, filter: MutableState<String>,
    data: MutableState<JSONObject?>, craftAmt: MutableIntState, scope: CoroutineScope
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // optInt gives 0 when artikul_id is missing, so no artifact window opens unless the id is
        // positive.
        WinIcon(r.str("img"), r.str("color"), 50.dp, onClick = {
            val aid = r.optInt("artikul_id"); if (aid > 0) stack.push(Win.Artifact(artikulId = aid))
        })
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(r.str("title"), color = winQColor(r.str("color")), fontSize = 14.sp, fontWeight = FontWeight.Bold)
            // For skill_need 5 and cd "10:00" this reads "Навык: 5 · ⏱ 10:00" in amber; a blank cd
            // shows only the skill, in the dim colour.
            Text("Навык: ${r.optInt("skill_need")}" + if (cd.isNotBlank()) " · ⏱ $cd" else "",
                color = if (cd.isNotBlank()) WinTheme.warnAmber else LD.dim, fontSize = 11.sp)
        }
        // The star shows fav as it was passed in; the click only sends the favorite action with
        // recipe_id and does not flip the icon here.
        Text(if (fav) "★" else "☆", fontSize = 22.sp,
            color = if (fav) WinTheme.goldTitle else LD.dim,
            modifier = Modifier.clickable { craftScreenDoAct(scope, busy, err, notice, craftSheet, mode, filter, data, mapOf("action" to "favorite", "recipe_id" to "$rid")) }.padding(6.dp))
    }

    // An empty ingredient array skips both the spacer and the strip.
    if (ings.length() > 0) {
        Spacer(Modifier.height(8.dp))
        LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            items(ings.length()) { i -> CraftIngredientItem(ings, i, stack) }
        }
    }
    Spacer(Modifier.height(10.dp))
    if (can) GoldButton("Создать", modifier = Modifier.fillMaxWidth(), enabled = true, onClick = {
        craftOrMulti(r, rid, craftAmt, craftSheet, scope, busy, err, notice, mode, filter, data)
    })
    else Text(if (cd.isNotBlank()) "Рецепт восстанавливается: $cd" else "Недостаточно ресурсов или навыка",
        color = LD.dim, fontSize = 12.sp)
}

// Multi-craft recipes open the amount sheet; the rest craft a single item right away.
private fun craftOrMulti(r: JSONObject, rid: Int, craftAmt: MutableIntState, craftSheet: MutableState<JSONObject?>, scope: CoroutineScope, busy: MutableState<Boolean>, err: MutableState<String>, notice: MutableState<String>, mode: MutableIntState, filter: MutableState<String>, data: MutableState<JSONObject?>) {    
    // The multi flag alone is not enough: max_cnt defaults to 1, so a multi recipe with no max_cnt
    // crafts once directly with cnt "1". craftAmt is reset to 1 before the sheet opens so an
    // earlier amount does not carry over.
    if (r.optBoolean("multi") && r.optInt("max_cnt", 1) > 1) { craftAmt.intValue = 1; craftSheet.value = r }
    else craftScreenDoAct(scope, busy, err, notice, craftSheet, mode, filter, data, mapOf("action" to "craft", "recipe_id" to "$rid", "cnt" to "1"))
}
