/*
 * Sends the "use" action for one item through backpackScreenDoAct, passing the coroutine scope and every shared
 * screen state along unchanged. Unlike put-on, there is no confirmation step. The id is read with
 * optInt, so an item without an id is sent as 0.
 */
package ru.bradatro.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class UseItemAction(
    private val item: JSONObject,
    private val scope: CoroutineScope,
    private val busyState: MutableState<Boolean>,
    private val noticeState: MutableState<String?>,
    private val errState: MutableState<String?>,
    private val sheetItemState: MutableState<JSONObject?>,
    private val externalState: MutableState<Boolean>,
    private val groupIdState: MutableIntState,
    private val stack: WinStack,
    private val dataState: MutableState<JSONObject?>,
    private val targetPocketSlotState: MutableState<Int?>
) : Function0<Unit> {
    override fun invoke() {
        // The trailing position argument that PutOnItemAction supplies is left out here.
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
            "use",
            item.optInt("id")
        )
    }
}
