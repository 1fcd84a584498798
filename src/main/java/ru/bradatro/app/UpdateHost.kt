/*
 * Checks for a new version once at start and, while no fight is on, offers an available update:
 * its name, notes and size, a download with progress, then the system installer. "Later" hides
 * this version (dismissedCode); a forced update has no "later".
 */
package ru.bradatro.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

@Composable
fun UpdateHost() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The Unit key runs the check once each time UpdateHost enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { UpdateState.checkNow() }
    val u = UpdateState.available ?: return
    // Only the exact code stored by "Позже" or by a tap outside is hidden, so a later version is
    // offered again. During a fight the dialog is only held back: available is kept, and the offer
    // can return after the fight.
    if (u.code == UpdateState.dismissedCode || UpdateState.inFight) return
    // Non-null only while a download runs. This disables "Обновить", "Позже" and dismissal by a
    // tap outside.
    val progress = UpdateState.progress
    AlertDialog(
        onDismissRequest = { if (!u.force && progress == null) UpdateState.dismissedCode = u.code },
        containerColor = LD.panelSolid,
        title = { Text("Доступна версия ${u.name}", color = LD.goldHi) },
        text = {
            Column {
                if (u.notes.isNotBlank()) Text(u.notes, color = LD.text, fontSize = 14.sp)
                // The size is in bytes and is shown in MiB. For example, 15728640 / 1048576 gives
                // 15.0.
                if (u.size > 0) Text("Размер: %.1f МБ".format(u.size / 1048576.0), color = LD.dim, fontSize = 13.sp)
                if (progress != null) {
                    Spacer(Modifier.height(10.dp))
                    LinearProgressIndicator({ progress }, Modifier.fillMaxWidth(), color = LD.gold, trackColor = LD.panel2)
                }
                UpdateState.error?.let { Spacer(Modifier.height(8.dp)); Text(it, color = LD.danger, fontSize = 13.sp) }
            }
        },
        confirmButton = {
            TextButton(enabled = progress == null, onClick = {
                scope.launch {
                    // Progress is set to 0 before the download starts, so the bar appears and the
                    // buttons are disabled at once. Any old error is cleared.
                    UpdateState.error = null; UpdateState.progress = 0f
                    // The install runs only after the download returns. An exception from either
                    // step shows its message, and finally sets progress back to null, so the
                    // buttons are enabled again whether it succeeded or failed.
                    try { Updater.install(ctx, Updater.download(ctx, u) { UpdateState.progress = it }) }
                    catch (e: Exception) { UpdateState.error = e.message ?: "Не удалось скачать обновление" }
                    finally { UpdateState.progress = null }
                }
            }) { Text("Обновить", color = LD.gold) }
        },
        dismissButton = if (u.force) null else {
            { TextButton({ UpdateState.dismissedCode = u.code }, enabled = progress == null) { Text("Позже", color = LD.dim) } }
        },
    )
}
