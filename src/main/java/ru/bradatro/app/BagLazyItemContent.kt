/*
 * Draws one entry of a lazy list as a card. For an index it takes the JSONObject and derives a
 * color and an effect flag from its fields. It then builds a remembered click handler over the
 * four sheet states and passes the item, the coroutine scope and every shared state holder on to
 * BagItemCardContent. The holders belong to the caller, so changes made inside the card are seen
 * wherever else they are read.
 */
package ru.bradatro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Each MutableState is only forwarded, never read here, so its meaning is set by the card content
 * and the click handler.
 */
internal class BagLazyItemContent(
    private val items: List<JSONObject>,
    private val sheetItem: MutableState<JSONObject?>,
    private val sheetFromEquip: MutableState<Boolean>,
    private val sheetFromPocket: MutableState<Boolean>,
    private val sheetSlotLabel: MutableState<String?>,
    private val coroutineScope: CoroutineScope,
    private val external: MutableState<Boolean>,
    private val groupId: MutableIntState,
    private val stack: WinStack,
    private val confirmAct: MutableState<Triple<String, Int, String>?>,
    private val targetPocketSlot: MutableState<Int?>,
    private val busy: MutableState<Boolean>,
    private val notice: MutableState<String?>,
    private val err: MutableState<String?>,
    private val data: MutableState<JSONObject?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // q is computed once and used twice: for the card border and inside BagItemCardContent.
        val q = winQColor(item.str("color"))
        // The comparison ignores case, so "EFFECT", "Effect" and "effect" all set isEffect.
        val isEffect = item.str("equip_slot").equals("EFFECT", ignoreCase = true)
        // The click handler is kept for as long as the item stays the same.
        val onClick = remember(item) {
            OpenListItemSheetAction(
                item,
                sheetItem,
                sheetFromEquip,
                sheetFromPocket,
                sheetSlotLabel,
            )
        }
        WinCard(
            borderColor = q.copy(alpha = 0.55f),
            onClick = onClick,
        ) {
            BagItemCardContent(
                item = item,
                isPocketItem = isEffect,
                scope = coroutineScope,
                external = external,
                groupId = groupId,
                stack = stack,
                qCol = q,
                confirmAct = confirmAct,
                targetPocketSlot = targetPocketSlot,
                busy = busy,
                notice = notice,
                err = err,
                sheetItem = sheetItem,
                data = data,
            )
        }
    }
}
