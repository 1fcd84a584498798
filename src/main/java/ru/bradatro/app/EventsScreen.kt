/*
 * The events window: the events of the window's mode from /api/m/events.php, one
 * EventsScreenItemContent each, whose chips track or hide an event through eventsScreenDoAct.
 */
package ru.bradatro.app

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

@Composable
fun EventsScreen(w: Win.Events, stack: WinStack, onBack: () -> Unit, onClose: () -> Unit) {
    val data = remember(w) { mutableStateOf<JSONObject?>(null) }
    // Blank means no text, as EventsScreenItemContent keeps them.
    val err = remember(w) { mutableStateOf("") }
    val notice = remember(w) { mutableStateOf("") }
    val busy = remember(w) { mutableStateOf(false) }
    val mode = remember(w) { mutableStateOf(w.initialMode) }
    var tick by remember(w) { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    WinLoad("/api/m/events.php?mode=${Uri.encode(mode.value)}", tick, data) { err.value = it.orEmpty() }
    WinScaffold(
        "События", canBack = stack.canBack, onBack = onBack, onClose = onClose, onRefresh = { tick++ }, busy = busy.value,
        errText = err.value.takeIf { it.isNotBlank() && data.value != null }, onErrDismiss = { err.value = "" },
        noticeText = notice.value.ifBlank { null }, onNoticeDismiss = { notice.value = "" },
    ) {
        WinList(data.value, err.value, { tick++ }, "events") { list, i ->
            EventsScreenItemContent(list, scope, mode, busy, err, notice, data)(this, i)
        }
    }
}

/** action is track, untrack, hide or show; the reply lists the same mode again. */
internal fun eventsScreenDoAct(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    err: MutableState<String>,
    notice: MutableState<String>,
    mode: MutableState<String>,
    data: MutableState<JSONObject?>,
    action: String,
    artikulId: Int,
) = winPost(scope, busy, "/api/m/events.php", mapOf("action" to action, "artikul_id" to "$artikulId", "mode" to mode.value), { data.value = it }) { e, m ->
    err.value = e.orEmpty(); notice.value = m.orEmpty()
}
