/*
 * Renders one crafting ingredient as a chip labelled with its title and have/need counts, tinted
 * by whether there is enough; tapping it pushes that ingredient's artifact window.
 */
package ru.bradatro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.json.JSONArray
import org.json.JSONObject

/**
 * Строка-чип ингредиента крафта с фактом наличия. Тап открывает экран артефакта
 * ингредиента; зелёный/красный — хватает ли имеющегося до нужного количества.
 */
@Composable
fun LazyItemScope.CraftIngredientItem(ingredients: JSONArray, idx: Int, stack: WinStack) {
    val m = ingredients.optJSONObject(idx) ?: return
    // Missing counts read as 0, so an absent need always counts as enough; have 3 and need 5 give
    // a red 3/5 chip.
    val have = m.optInt("have"); val need = m.optInt("need")
    val enough = have >= need
    val label = "${str(m, "title")}: $have/$need"
    val onClick = remember(stack, m) {
        { stack.push(Win.Artifact(artikulId = m.optInt("artikul_id"))) }
    }
    WinChip(text = label, tint = if (enough) WinTheme.okGreen else WinTheme.danger, onClick = onClick)
}
