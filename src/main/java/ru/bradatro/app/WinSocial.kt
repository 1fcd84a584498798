/*
 * The friends window (FriendsScreen): tabs
 * for the friends, the black list, who added the hero and gifts; a card a player with the row's
 * chips (FriendsRowContent), the empty state, and on the gift tab the gifts from friends waiting to
 * be taken (GiftsCard) and the gift to send (FriendsGiftPicker). Every action goes through
 * doFriendsAct, whose reply (the list of the same mode) replaces the screen's data; the note chip
 * opens the note sheet.
 */
package ru.bradatro.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray
import org.json.JSONObject

private val FRIENDS_TABS = listOf(
    MTab("friend", "Друзья"), MTab("opponent", "Чёрный список"),
    MTab("is_friend", "Добавили вас"), MTab("gift", "Подарки"),
)

@Composable
fun FriendsScreen(w: Win.Friends, stack: WinStack, onPrv: (String) -> Unit, onBack: () -> Unit, onClose: () -> Unit) {
    val mode = remember(w) { mutableStateOf(w.initialMode) }
    val data = remember(w) { mutableStateOf<JSONObject?>(null) }
    val err = remember(w) { mutableStateOf("") }
    val notice = remember(w) { mutableStateOf("") }
    val busy = remember(w) { mutableStateOf(false) }
    val tick = remember(w) { mutableIntStateOf(0) }
    val selectedGiftId = remember(w) { mutableIntStateOf(0) }
    val noteDraft = remember(w) { mutableStateOf("") }
    val noteTarget = remember(w) { mutableStateOf<Triple<Int, String, String>?>(null) }
    val scope = rememberCoroutineScope()
    // Keyed on the mode and tick, so a tab, the refresh and the retry reload; a failed load keeps the old data.
    LaunchedEffect(w, mode.value, tick.intValue) {
        runCatching { Net.getJson("/api/m/friends.php?mode=${mode.value}") }
            .onSuccess { if (it.optBoolean("ok")) data.value = it; err.value = jsonErr(it) ?: "" }
            .onFailure { err.value = it.message ?: "Ошибка" }
    }
    val d = data.value
    Box(Modifier.fillMaxSize()) {
        WinScaffold(
            title = "Друзья", canBack = stack.canBack, onBack = onBack, onClose = onClose,
            onRefresh = { tick.intValue++ }, busy = busy.value,
            errText = err.value.takeIf { it.isNotBlank() && d != null }, onErrDismiss = { err.value = "" },
            noticeText = notice.value.ifBlank { null }, onNoticeDismiss = { notice.value = "" },
        ) {
            // Another tab's rows would show with the new mode's chips, so they go until its list comes.
            WinTabs(FRIENDS_TABS, mode.value) { if (it != mode.value) { data.value = null; mode.value = it } }
            if (d == null) { WinCenterLoad(err.value) { tick.intValue++ }; return@WinScaffold }
            val users = d.optJSONArray("users") ?: JSONArray()
            val maxDay = d.optInt("max_day")
            val sentToday = d.optInt("sent_today")
            LazyColumn(Modifier.weight(1f).fillMaxWidth(), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (mode.value == "gift") {
                    val pending = d.optJSONArray("pending") ?: JSONArray()
                    val gifts = d.optJSONArray("gifts") ?: JSONArray()
                    if (pending.length() > 0) item { with(GiftsCard(pending, stack, scope, mode, busy, err, notice, data)) { Content() } }
                    if (gifts.length() > 0) item { with(FriendsGiftPicker(gifts, maxDay, sentToday, selectedGiftId, err)) { Content() } }
                }
                if (users.length() == 0) item { FriendsEmptyState(mode)(this) }
                items(users.length()) { i ->
                    val u = users.optJSONObject(i) ?: return@items
                    val row = FriendsRowContent(mode, u, maxDay, sentToday, scope, u.optInt("id"), stack, str(u, "nick"), onPrv,
                        u.optBoolean("top"), u.optBoolean("online"), selectedGiftId, busy, err, notice, data, noteDraft, noteTarget)
                    WinCard { with(row) { Content() } }
                }
            }
        }
        WinSheet(open = noteTarget.value != null, onDismiss = { noteTarget.value = null }) {
            val t = noteTarget.value ?: return@WinSheet
            Text("Заметка: ${t.second}", color = WinTheme.goldLight, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(10.dp))
            WinTextField(noteDraft.value, { noteDraft.value = it }, "Текст заметки")
            Spacer(Modifier.height(12.dp))
            GoldButton("Сохранить", onClick = {
                doFriendsAct(scope, busy, err, notice, mode, data,
                    mapOf("action" to "note", "user_id" to t.first.toString(), "note" to noteDraft.value.trim()))
                noteTarget.value = null
            }, modifier = Modifier.fillMaxWidth(), busy = busy.value)
        }
    }
}

/**
 * Sends a friends action with the current mode, so the reply is that mode's list; an ok reply
 * replaces the data, its texts go to the banners.
 */
fun doFriendsAct(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    err: MutableState<String>,
    notice: MutableState<String>,
    mode: MutableState<String>,
    data: MutableState<JSONObject?>,
    params: Map<String, String>,
) = winScreenAct(scope, busy, err, notice, "/api/m/friends.php", params + ("mode" to mode.value)) { data.value = it }
