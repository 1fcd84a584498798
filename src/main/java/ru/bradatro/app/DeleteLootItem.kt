/*
 * Wraps deleting one loot item as a suspendable command that sends the delete action with the
 * stored id through partyLootAct, sharing the caller's busy, data, err, notice and giveFor
 * states.
 */
package ru.bradatro.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

class DeleteLootItem(
    private val id: Int,
    private val busy: MutableState<Boolean>,
    private val data: MutableState<JSONObject?>,
    private val err: MutableState<String?>,
    private val notice: MutableState<String?>,
    private val giveFor: MutableState<JSONObject?>,
) {
    suspend operator fun invoke() {
        partyLootAct(
            busy, data, err, notice, giveFor,
            "action=delete&item_id=$id"
        )
    }
}
