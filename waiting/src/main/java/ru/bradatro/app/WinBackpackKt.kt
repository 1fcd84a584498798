/*
 * Handles two backpack screen actions over shared Compose state: choosing a sort order, which is
 * persisted to SharedPreferences, and sending server actions inside a coroutine. The action helper
 * blocks repeat calls with a busy flag, builds a query, and then either pushes a web window or
 * stores the JSON reply.
 */
package ru.bradatro.app

import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// Picking the current sort again flips its direction; a new sort starts with its default
// direction. The choice is saved and the sort menu is closed.
internal fun backpackScreenPickSort(
    p: SharedPreferences,
    sort: MutableState<BagSort>,
    sortAsc: MutableState<Boolean>,
    menuOpen: MutableState<Boolean>,
    s: BagSort,
) {
    if (sort.value == s) sortAsc.value = !sortAsc.value else {
        sort.value = s
        sortAsc.value = s.defaultAsc
    }
    // The values saved here are the ones after the toggle or switch above.
    p.edit()
        .putString("bagSort", sort.value.key)
        .putBoolean("bagSortAsc", sortAsc.value)
        .apply()
    menuOpen.value = false
}

// Sends a backpack action to the server; a returned form_url opens a web page instead.
internal fun backpackScreenDoAct(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    notice: MutableState<String?>,
    err: MutableState<String?>,
    sheetItem: MutableState<JSONObject?>,
    external: MutableState<Boolean>,
    groupId: MutableIntState,
    stack: WinStack,
    data: MutableState<JSONObject?>,
    pocketSlot: MutableState<Int?>,
    act: String,
    artifactId: Int = 0,
    slotNum: Int? = null,
) {
    // Every action except switch_style needs a positive artifact id.
    if (busy.value || (act != "switch_style" && artifactId <= 0)) return
    scope.launch {
        busy.value = true
        // Clears old messages and closes the item sheet before the request.
        notice.value = null; err.value = null; sheetItem.value = null
        val q = buildString {
            append("/api/m/backpack.php?action=").append(act)
            if (artifactId > 0) append("&artifact_id=").append(artifactId)
            if (slotNum != null && slotNum > 0) append("&slot_num=").append(slotNum)
            // external and group are exclusive, so a call such as puton with artifact 7, slot 2
            // and group 3 builds
            // "/api/m/backpack.php?action=puton&artifact_id=7&slot_num=2&group=3".
            append(if (external.value) "&external=1" else "&group=${groupId.intValue}")
        }
        runCatching { Net.getJson(q) }
            .onSuccess { o ->
                val purl = str(o, "form_url")
                if (purl.isNotBlank()) stack.push(Win.Web(purl, "Применение предмета"))
                else {
                    // The data is replaced only when the reply has ok set, but the error and the
                    // message are always taken from the reply.
                    if (o.optBoolean("ok")) {
                        data.value = o
                        if (act == "puton" && slotNum != null) pocketSlot.value = null
                    }
                    err.value = jsonErr(o); notice.value = jsonMsg(o)
                }
            }
            .onFailure { err.value = it.message ?: "Ошибка" }
        // Reached after both success and failure, because runCatching catches the exception.
        busy.value = false
    }
}
