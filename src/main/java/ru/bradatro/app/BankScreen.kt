/*
 * The bank window: the hero's bank cell and, while the hero stands in the bank, the bag's items
 * that can be put into it. Taking and putting always move the whole stack through bankDoAct, whose
 * reply (the whole bank) replaces the screen's data; taps on an item open its artifact window.
 */
package ru.bradatro.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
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
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray
import org.json.JSONObject

@Composable
fun BankScreen(w: Win.Bank, stack: WinStack, onBack: () -> Unit, onClose: () -> Unit) {
    val data = remember(w) { mutableStateOf<JSONObject?>(null) }
    val err = remember(w) { mutableStateOf("") }
    val notice = remember(w) { mutableStateOf("") }
    val busy = remember(w) { mutableStateOf(false) }
    var tick by remember(w) { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    // Keyed on tick, so the refresh and the retry reload; a failed load keeps the old data.
    LaunchedEffect(w, tick) {
        runCatching { Net.getJson("/api/m/bank.php") }
            .onSuccess { if (it.optBoolean("ok")) data.value = it; err.value = jsonErr(it) ?: "" }
            .onFailure { err.value = it.message ?: "Ошибка" }
    }
    val d = data.value
    WinScaffold(
        title = "Банк", subtitle = if (w.inBank) "Ячейка и рюкзак" else "Ячейка",
        canBack = stack.canBack, onBack = onBack, onClose = onClose, onRefresh = { tick++ }, busy = busy.value,
        errText = err.value.takeIf { it.isNotBlank() && d != null }, onErrDismiss = { err.value = "" },
        noticeText = notice.value.ifBlank { null }, onNoticeDismiss = { notice.value = "" },
    ) {
        if (d == null) { WinCenterLoad(err.value) { tick++ }; return@WinScaffold }
        val cell = d.optJSONArray("items") ?: JSONArray()
        val bag = d.optJSONArray("bag") ?: JSONArray()
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item { WinSectionHeader("Ячейка", cell.length().toString()) }
            if (cell.length() == 0) item { WinEmpty("🏦", "Ячейка пуста") }
            items(cell.length()) { i -> with(BankItemsCell(cell, stack, w.inBank, scope, busy, err, notice, data)) { Content(i) } }
            // The bag is offered only in the bank itself, where things can be put into the cell.
            if (w.inBank) {
                item { WinSectionHeader("Рюкзак", bag.length().toString()) }
                items(bag.length()) { i -> BankItem(bag, i, stack, scope, busy, err, notice, data) }
            }
        }
    }
}

/** Sends a bank action; an ok reply replaces the screen's data, its texts go to the banners. */
fun bankDoAct(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    err: MutableState<String>,
    notice: MutableState<String>,
    data: MutableState<JSONObject?>,
    params: Map<String, String>,
) = winScreenAct(scope, busy, err, notice, "/api/m/bank.php", params) { data.value = it }

/**
 * Posts a window's action unless one is under way; an ok reply goes to onOk, and the reply's
 * error and success texts (or the failure's message) go to err and notice.
 */
internal fun winScreenAct(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    err: MutableState<String>,
    notice: MutableState<String>,
    path: String,
    form: Map<String, String>,
    onOk: (JSONObject) -> Unit,
) = winPost(scope, busy, path, form, onOk) { e, m -> err.value = e.orEmpty(); notice.value = m.orEmpty() }
