/*
 * Builds the lazy-list entry at position index of cellItems as a clickable card. Tapping the card
 * pushes a Win.Artifact onto the stack, and the card shows a BankTakeCardContent inside.
 */
package ru.bradatro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import kotlinx.coroutines.CoroutineScope

import org.json.JSONArray
import org.json.JSONObject

/** Lazy list entry for one item of the bank cell; tapping the card opens the artifact. */
internal class BankItemsCell(
    private val cellItems: JSONArray,
    private val stack: WinStack,
    private val inBank: Boolean,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val err: MutableState<String>,
    private val notice: MutableState<String>,
    private val data: MutableState<JSONObject?>
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
                    // optJSONObject gives null for an index out of range or for an element that is
                    // not an object, and the entry then emits nothing.
                    val item = cellItems.optJSONObject(index) ?: return
                    // A missing id reads as 0, and that value is used both for navigation and for
                    // the take request.
                    val aid = item.optInt("id")
                    WinCard(onClick = remember(stack, aid, item) { { stack.push(Win.Artifact(aid, item.optInt("artikul_id"))) } }) {
                        // with brings the content object into scope so that its ColumnScope
                        // extension Content runs on the card's receiver.
                        with(BankTakeCardContent(item, inBank, scope, aid, busy, err, notice, data)) {
                            Content()
                        }
                    }
    }
}
