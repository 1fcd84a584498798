/*
 * Handles the put-on action for one item. Items flagged puton_confirm only store a pending triple
 * of action, id and prompt in confirmActState, and nothing is sent from here for them. All other
 * items go straight to backpackScreenDoAct with the shared screen states. The id is read with optInt, so an item
 * without an id is sent as 0.
 */
package ru.bradatro.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class PutOnItemAction(
    private val item: JSONObject,
    private val isPocketItem: Boolean,
    private val confirmActState: MutableState<Triple<String, Int, String>?>,
    private val targetPocketSlotState: MutableState<Int?>,
    private val scope: CoroutineScope,
    private val busyState: MutableState<Boolean>,
    private val noticeState: MutableState<String?>,
    private val errState: MutableState<String?>,
    private val sheetItemState: MutableState<JSONObject?>,
    private val externalState: MutableState<Boolean>,
    private val groupIdState: MutableIntState,
    private val stack: WinStack,
    private val dataState: MutableState<JSONObject?>
) : Function0<Unit> {
    override fun invoke() {
        // Items that become bound on equip ask for confirmation first.
        if (item.optBoolean("puton_confirm")) {
            // The Russian prompt warns that the item will become non-transferable and asks whether
            // to put it on.
            confirmActState.value =
                Triple(
                    "puton",
                    item.optInt("id"),
                    "После надевания предмет станет непередаваемым. Надеть?"
                )
        } else {
            // Only pocket items carry a target slot. For example, a pocket item with
            // targetPocketSlotState at 2 sends pos 2, while any other item sends null.
            val pos = if (isPocketItem) targetPocketSlotState.value else null
            backpackScreenDoAct(
                scope,
                busyState,
                noticeState,
                errState,
                sheetItemState,
                externalState,
                groupIdState,
                stack,
                dataState,
                targetPocketSlotState,
                "puton",
                item.optInt("id"),
                pos
            )
        }
    }
}
