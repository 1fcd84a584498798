/*
 * The quest journal window: the quests of the window's mode from /api/m/quests.php, one QuestsItem
 * each, one of them open at a time. Giving a quest up waits for the dialog here, then sends it.
 */
package ru.bradatro.app

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import org.json.JSONObject

/**
 * Every piece of state below is keyed on w, so a different Quests window starts with no data, no
 * error, no open quest, no pending dialog and tick 0.
 */
@Composable
fun QuestsFullScreen(w: Win.Quests, stack: WinStack, onBack: () -> Unit, onClose: () -> Unit) {
    val data = remember(w) { mutableStateOf<JSONObject?>(null) }
    var err by remember(w) { mutableStateOf<String?>(null) }
    val busy = remember(w) { mutableStateOf(false) }
    val expandedId = remember(w) { mutableIntStateOf(0) }
    // A QuestsItem sets this to the quest's id and title; while it is non-null the confirm dialog
    // at the end is shown.
    val confirmCancel = remember(w) { mutableStateOf<Pair<Int, String>?>(null) }
    var tick by remember(w) { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    // The mode is passed through Uri.encode so spaces or & in it cannot break the query. Each
    // tick++ from refresh or retry loads again, and a failure goes into err.
    WinLoad("/api/m/quests.php?mode=${Uri.encode(w.initialMode)}", tick, data) { err = it }
    WinScaffold(
        "Задания", canBack = stack.canBack, onBack = onBack, onClose = onClose, onRefresh = { tick++ }, busy = busy.value,
        errText = err.takeIf { data.value != null }, onErrDismiss = { err = null },
    ) {
        WinList(data.value, err, { tick++ }, "quests") { list, i -> QuestsItem(list, expandedId, confirmCancel, i) }
    }
    // Confirm clears confirmCancel first, so the dialog closes before the POST. The POST sends the
    // same mode, and an accepted answer replaces data.
    confirmCancel.value?.let { (id, title) ->
        WinConfirmDialog(
            "Отказаться от задания?", "Задание «$title» пропадёт из журнала.", "Отказываюсь", "Отмена",
            onConfirm = {
                confirmCancel.value = null
                winPost(scope, busy, "/api/m/quests.php", mapOf("action" to "cancel", "quest_id" to "$id", "mode" to w.initialMode), { data.value = it }) { e, _ -> err = e }
            },
            onDismiss = { confirmCancel.value = null },
        )
    }
}
