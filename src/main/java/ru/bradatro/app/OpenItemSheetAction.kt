/*
 * Opens the item sheet for a bag item. It sets the sheet's item and clears the equip flag, the
 * pocket flag and the slot label, so the sheet does not treat the item as coming from equipment or
 * a pocket.
 */
package ru.bradatro.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class OpenItemSheetAction(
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
