/*
 * Sends a backpack action for the current artifact on a coroutine, using the small state
 * accessors. The reply either opens a web window from form_url, or sets the error and notice and
 * then closes the screen after a successful drop or adds one to tick.
 */
package ru.bradatro.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// State accessors for the artifact screen and the helper that starts a backpack action request.
// setErr, setNotice and setTick are declared elsewhere in this file.

private fun getData(state: MutableState<JSONObject?>): JSONObject? {
    return state.value
}

internal fun getErr(state: MutableState<String?>): String? {
    return state.value
}

internal fun getBusy(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setBusy(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun getNotice(state: MutableState<String?>): String? {
    return state.value
}

internal fun getTick(state: MutableIntState): Int {
    return state.intValue
}

private fun getPair(state: MutableState<Pair<String, String>>): Pair<String, String> {
    return state.value
}

internal fun doBagAct(
    scope: CoroutineScope,
    data: MutableState<JSONObject?>,
    busy: MutableState<Boolean>,
    notice: MutableState<String?>,
    err: MutableState<String?>,
    stack: WinStack,
    onBack: () -> Unit,
    tick: MutableIntState,
    action: String,
) {
    // With no data the call returns here; optInt gives 0 when "id" is missing, which the next
    // check rejects.
    val id = getData(data)?.optInt("id") ?: return
    if (getBusy(busy) || id <= 0) return
    scope.launch {
        // Clears old messages so earlier text is not shown beside the new result.
        setBusy(busy, true); setNotice(notice, null); setErr(err, null)
        runCatching { Net.getJson("/api/m/backpack.php?action=$action&artifact_id=$id") }.onSuccess { j ->
            val fu = str(j, "form_url")
            // A non-blank form_url opens a window titled with the artifact title, or "Действие"
            // when that title is blank or missing.
            if (fu.isNotBlank()) { val t = getData(data)?.let { str(it, "title") }?.ifBlank { null } ?: "Действие"; stack.push(Win.Web(fu, t)) }
            else { setErr(err, jsonErr(j)); setNotice(notice, jsonMsg(j)); if (getErr(err) == null) { if (action == "drop") onBack() else setTick(tick, getTick(tick) + 1) } }
        }.onFailure { e -> setErr(err, e.message ?: "Ошибка") }
        // Runs after both outcomes, since runCatching keeps a failed request from skipping it.
        setBusy(busy, false)
    }
}
