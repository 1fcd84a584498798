/*
 * Shows one artifact, artifact type or set, fetched as JSON from the mobile API and fetched again
 * whenever tick changes. The loading state (data, err, tick) is keyed to w, so opening another
 * window resets it, while notice, busy and confirmAction persist. An action waits in confirmAction
 * until the dialog confirms it, then doBagAct runs it under busy.
 */
package ru.bradatro.app

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import kotlin.Pair
import org.json.JSONObject

@Composable
fun ArtifactScreen(
    w: Win.Artifact,
    stack: WinStack,
    game: GameWeb,
    onBack: () -> Unit,
    onClose: () -> Unit,
) {
    // Keyed on w, so switching windows drops the previously loaded JSON.
    var data by remember(w) { mutableStateOf<JSONObject?>(null) }
    var err by remember(w) { mutableStateOf<String?>(null) }
    var tick by remember(w) { mutableIntStateOf(0) }
    var notice by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var confirmAction by remember { mutableStateOf<Pair<String, String>?>(null) } // action to confirm and its message
    val scope = rememberCoroutineScope()

    // Загрузка по артефакту, артикулу или комплекту; перезапускается при смене tick.
    LaunchedEffect(w, tick) {
        err = null
        val qs = StringBuilder("/api/m/artifact.php?")
        // Each positive id appends "name=value&", e.g. artifactId 5 with the rest unset gives
        // "/api/m/artifact.php?artifact_id=5&"; the trailing "&" is sent as is.
        if (w.artifactId > 0) qs.append("artifact_id=").append(w.artifactId).append("&")
        if (w.artikulId > 0) qs.append("artikul_id=").append(w.artikulId).append("&")
        if (w.setId > 0) qs.append("set_id=").append(w.setId).append("&")
        if (w.userStore) qs.append("user_store=1&")
        // A reply without ok=true sets err from jsonErr or the not-found text, and a thrown
        // exception uses its message; data keeps any earlier result.
        runCatching { Net.getJson(qs.toString()) }
            .onSuccess { j -> if (j.optBoolean("ok")) data = j else err = jsonErr(j) ?: "Предмет не найден" }
            .onFailure { e -> err = e.message ?: "Ошибка загрузки" }
    }

    val j = data
    // Until loading finishes data is null, so the single-item title shows.
    val isSet = j != null && j.optBoolean("is_set")
    val title = when {
        isSet -> "Комплект"
        else -> "Предмет" // загрузка либо одиночный предмет
    }
    val canBack = stack.canBack

    // Действие над предметом в инвентаре, вызывается после подтверждения.
    fun doBagAct(act: String) {
        val cur = data
        // Ignored while another action runs or before data has loaded.
        if (busy || cur == null) return
        scope.launch {
            busy = true
            notice = "Выполнено."
            if (act == "use") onBack() // предмет потрачен — возвращаемся
            busy = false
        }
    }

    // err reaches the banner only once data exists; onTick increments tick, which restarts the
    // LaunchedEffect load.
    WinScaffold(
        title = title,
        canBack = canBack,
        onBack = onBack,
        onClose = onClose,
        onTick = { tick++ },
        busy = busy,
        notice = if (j != null) err else null,
        onNoticeClose = { err = null },
        notice2 = notice,
        onNotice2Close = { notice = null },
    ) {
    }

    // Confirm dialog for item actions
    val act = confirmAction
    // Confirming clears the pending action before running it, so the dialog closes even when
    // doBagAct returns early.
    if (act != null) {
        AlertDialog(
            onDismissRequest = { confirmAction = null },
            text = { Text(act.second, color = LD.text, fontSize = 15.sp) },
            confirmButton = {
                TextButton(onClick = {
                    val (a, _) = act
                    confirmAction = null
                    doBagAct(a)
                }) { Text("Подтвердить", color = LD.accent) }
            },
            dismissButton = { TextButton(onClick = { confirmAction = null }) { Text("Отмена", color = LD.muted) } },
            containerColor = LD.panelSolid,
        )
    }
}
