/*
 * The party's loot (party_artikuls.php), which the leader hands out: one PartyLootItemContent card
 * a thing, the give sheet (PartyLootSheetContent) for the chosen one, and "Выбросить"
 * (DeleteLootItem). Every request goes through partyLootAct, whose answer is the whole list again.
 */
package ru.bradatro.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONArray
import org.json.JSONObject

@Composable
fun PartyLootScreen(stack: WinStack, onBack: () -> Unit, onClose: () -> Unit) {
    val data = remember { mutableStateOf<JSONObject?>(null) }
    val err = remember { mutableStateOf<String?>(null) }
    val notice = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val giveFor = remember { mutableStateOf<JSONObject?>(null) }
    val giveCnt = remember { mutableIntStateOf(1) }
    val selectedMember = remember { mutableIntStateOf(0) }
    var tick by remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    LaunchedEffect(tick) { partyLootAct(busy, data, err, notice, giveFor, "") }

    val d = data.value
    val items = d?.optJSONArray("items") ?: JSONArray()
    val members = d?.optJSONArray("members") ?: JSONArray()
    Box(Modifier.fillMaxSize()) {
        WinScaffold("Добыча группы", canBack = stack.canBack, onBack = onBack, onClose = onClose,
            onRefresh = { tick++ }, busy = busy.value,
            errText = err.value.takeIf { d != null }, onErrDismiss = { err.value = null },
            noticeText = notice.value, onNoticeDismiss = { notice.value = null }) {
            when {
                d == null -> WinCenterLoad(err.value) { tick++ }
                items.length() == 0 -> WinEmpty("🎒", "Нераспределённых вещей нет")
                else -> LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    val row = PartyLootItemContent(items, members, scope, giveFor, giveCnt, selectedMember, busy, data, err, notice)
                    items(items.length()) { i -> with(row) { Content(i) } }
                }
            }
        }
        WinSheet(open = giveFor.value != null, onDismiss = { giveFor.value = null }) {
            PartyLootSheetContent(members, scope, giveFor, giveCnt, selectedMember, busy, data, err, notice)(this)
        }
    }
}

/**
 * Sends one party-loot request (query "" only reads the list). An accepted answer replaces data,
 * closes the give sheet and shows its "success" text; a refusal or a failure shows its error and
 * keeps the list.
 */
suspend fun partyLootAct(
    busy: MutableState<Boolean>, data: MutableState<JSONObject?>, err: MutableState<String?>,
    notice: MutableState<String?>, giveFor: MutableState<JSONObject?>, query: String,
) {
    busy.value = true
    runCatching { Net.getJson("/api/m/party_loot.php" + if (query.isEmpty()) "" else "?$query") }
        .onSuccess { j ->
            err.value = jsonErr(j)
            if (err.value == null) { data.value = j; giveFor.value = null; notice.value = jsonMsg(j) }
        }
        .onFailure { err.value = it.message ?: "Нет связи с сервером" }
    busy.value = false
}
