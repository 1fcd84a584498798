/*
 * Draws one bank entry from a JSON array as a tappable card: the tap pushes an artifact window for
 * that entry onto the stack, and the card body gets the shared scope and state holders.
 */
package ru.bradatro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray
import org.json.JSONObject

/**
 * Плитка одного предмета в банке. Тап по плитке открывает экран артефакта;
 * содержимое плитки рисует BankPutCardContent.
 */
@Composable
fun LazyItemScope.BankItem(
    bagItems: JSONArray, idx: Int,
    stack: WinStack, scope: CoroutineScope,
    busy: MutableState<Boolean>, err: MutableState<String>,
    notice: MutableState<String>, data: MutableState<JSONObject?>,
) {
    // Nothing is drawn when the index holds no JSON object.
    val item = bagItems.optJSONObject(idx) ?: return
    val myItemId = item.optInt("id")
    // Keyed on the entry object too, so a changed entry rebuilds the click handler.
    val onClick = remember(stack, myItemId, item) {
        { stack.push(Win.Artifact(artikulId = item.optInt("artikul_id"), artifactId = myItemId)) }
    }
    WinCard(onClick = onClick) {
        with(BankPutCardContent(item, scope, myItemId, busy, err, notice, data)) { Content() }
    }
}
