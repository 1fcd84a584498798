/*
 * Renders one lazy-list card from a JSON entry, passing its nested "item" object and the window
 * stack to ItemAction when the card is tapped.
 */
package ru.bradatro.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.json.JSONObject

/** Контент одной карточки списка: рисует карточку и зовёт [ItemAction] по тапу. */
internal class ItemContent(
    private val items: List<JSONObject>,
    private val stack: WinStack,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val c = items[index]
        // An entry lacking an "item" object renders nothing, leaving an empty slot.
        val item = c.optJSONObject("item") ?: return
        // Обработчик тапа запоминается и пересоздаётся только при смене stack или item.
        val onClick = remember(stack, item) { { ItemAction(stack, item) } }
        // The body gets both the nested item and the whole entry.
        WinCard(onClick = onClick) { WinCardBody(item, c) }
    }
}

/** Открывает окно предмета записи. */
internal fun ItemAction(stack: WinStack, item: JSONObject) {
    stack.push(Win.Artifact(item.optInt("id"), item.optInt("artikul_id")))
}

/** Тело карточки: значок предмета с числом из записи и его название. */
@Composable
internal fun ColumnScope.WinCardBody(item: JSONObject, entry: JSONObject) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        WinIcon(str(item, "img"), str(item, "color"), 46.dp, entry.optInt("cnt", item.optInt("cnt", 1)))
        Spacer(Modifier.width(10.dp))
        Text(str(item, "title"), color = winQColor(str(item, "color")), fontSize = 14.sp)
    }
}
