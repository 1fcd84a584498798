/*
 * The clan window: the hero's own clan for clan id 0, another clan by its id. ClanScreen owns the
 * state that ClanScreenContent draws from, loads /api/m/clan.php and holds what that content asks
 * for: the dialog to leave the clan and the sheet to edit its news (saved by SaveNewsButton).
 * Beside it the member row, the news, law and description cards of the tabs, and postClan, which
 * sends an action for the window's clan.
 */
package ru.bradatro.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray
import org.json.JSONObject

@Composable
fun ClanScreen(w: Win.Clan, stack: WinStack, onBack: () -> Unit, onClose: () -> Unit) {
    val data = remember(w) { mutableStateOf<JSONObject?>(null) }
    val err = remember(w) { mutableStateOf<String?>(null) }
    val notice = remember(w) { mutableStateOf<String?>(null) }
    val busy = remember(w) { mutableStateOf(false) }
    val tick = remember(w) { mutableIntStateOf(0) }
    val tab = remember(w) { mutableStateOf("members") }
    val newsDraft = remember(w) { mutableStateOf("") }
    val editNews = remember(w) { mutableStateOf(false) }
    val confirmLeave = remember(w) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    WinLoad("/api/m/clan.php?clan_id=${w.clanId}", tick.intValue, data) { err.value = it }
    val clan = data.value?.optJSONObject("clan")
    Box(Modifier.fillMaxSize()) {
        WinScaffold(
            title = clan?.str("title")?.ifBlank { null } ?: "Клан",
            canBack = stack.canBack, onBack = onBack, onClose = onClose, onRefresh = { tick.intValue++ }, busy = busy.value,
            // Before the first load the error shows in the loader instead.
            errText = err.value.takeIf { data.value != null }, onErrDismiss = { err.value = null },
            noticeText = notice.value, onNoticeDismiss = { notice.value = null },
        ) {
            ClanScreenContent(data.value, tick, clan, stack, err, confirmLeave, tab, newsDraft, editNews)
        }
        WinSheet(editNews.value, onDismiss = { editNews.value = false }) {
            WinSectionTitle("Новости клана")
            WinTextField(newsDraft.value, { newsDraft.value = it }, "Новости", singleLine = false, maxLines = 6)
            Row(Modifier.align(Alignment.End)) {
                TextButton(onClick = { editNews.value = false }) { Text("Отмена", color = LD.dim) }
                SaveNewsButton(scope, err, w, data, editNews, newsDraft, busy, notice).Content()
            }
        }
    }
    if (confirmLeave.value) WinConfirmDialog(
        "Выход из клана", "Вы выйдете из клана «${clan?.str("title").orEmpty()}».", "Покинуть", "Отмена",
        onConfirm = { confirmLeave.value = false; postClan(scope, busy, err, notice, w, data, mapOf("action" to "leave")) },
        onDismiss = { confirmLeave.value = false },
    )
}

/** One member: nick and level; a tap opens the player. */
@Composable
fun LazyItemScope.ClanMemberItem(members: JSONArray, stack: WinStack, i: Int) {
    val m = members.optJSONObject(i) ?: return
    val nick = str(m, "nick")
    WinCard(onClick = { stack.push(Win.UserInfo(nick, m.optInt("id"))) }) {
        Text("$nick [${m.optInt("level")}]", color = WinTheme.goldLight, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}

/** The news; the leader also gets "Изменить", which opens the editor on the current text. */
@Composable
fun ClanNewsCard(clan: JSONObject, isLeader: Boolean, newsDraft: MutableState<String>, editNews: MutableState<Boolean>) {
    val news = str(clan, "news")
    ClanText(news, "Новостей пока нет")
    if (isLeader) WinOutlined("Изменить", { newsDraft.value = news; editNews.value = true }, Modifier.padding(top = 10.dp), height = 34.dp)
}

@Composable
fun ClanLawCard(clan: JSONObject) = ClanText(str(clan, "law"), "Устав не написан")

@Composable
fun ClanDescrCard(clan: JSONObject) = ClanText(str(clan, "descr"), "Описания нет")

@Composable
private fun ClanText(text: String, empty: String) =
    Text(text.ifBlank { empty }, color = if (text.isBlank()) LD.dim else LD.text, fontSize = 14.sp, lineHeight = 20.sp)

/** Sends params with the window's clan id; an "ok" reply becomes the window's data. */
fun postClan(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    err: MutableState<String?>,
    notice: MutableState<String?>,
    clan: Win.Clan,
    data: MutableState<JSONObject?>,
    params: Map<String, String>,
) = winPost(scope, busy, "/api/m/clan.php", params + ("clan_id" to clan.clanId.toString()), { data.value = it }) { e, m ->
    err.value = e; notice.value = m
}
