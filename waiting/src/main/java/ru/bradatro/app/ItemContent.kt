/*
 * Renders one lazy-list card from a JSON entry, passing its nested "item" object and the window
 * stack to ItemAction when the card is tapped.
 */
package ru.bradatro.app

import androidx.compose.foundation.lazy.LazyItemScope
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
