/*
 * Behaves exactly like OpenItemSheetAction. It shows the given item in the sheet and resets the
 * equip flag, the pocket flag and the slot label, so no slot context from an earlier sheet carries
 * over.
 */
package ru.bradatro.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class OpenListItemSheetAction(
    private val item: JSONObject,
    private val sheetItemState: MutableState<JSONObject?>,
    private val sheetFromEquipState: MutableState<Boolean>,
    private val sheetFromPocketState: MutableState<Boolean>,
    private val sheetSlotLabelState: MutableState<String?>
) : Function0<Unit> {
    override fun invoke() {
        sheetItemState.value = item
        sheetFromEquipState.value = false
        sheetFromPocketState.value = false
        sheetSlotLabelState.value = ""
    }
}
