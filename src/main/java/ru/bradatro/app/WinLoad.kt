/*
 * What the clan, rating, day-bonus, events and quest windows share. WinLoad fetches a window's JSON
 * each time its path or reload counter changes; winPost sends an action form and, like
 * heroScreenPost, hands an "ok" reply on (most windows keep it as their data) and the reply's error
 * and notice texts too; WinList shows the loader until data comes, then one row per entry of one of
 * its arrays; WinListScreen is a window that shows nothing else.
 */
package ru.bradatro.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** onErr gets null when a load starts and the text when it fails; the old data stays meanwhile. */
@Composable
internal fun WinLoad(path: String, tick: Int, data: MutableState<JSONObject?>, onErr: (String?) -> Unit) {
    LaunchedEffect(path, tick) {
        onErr(null)
        runCatching { Net.getJson(path) }
            .onSuccess { if (it.optBoolean("ok")) data.value = it else onErr(jsonErr(it) ?: "Ошибка загрузки") }
            .onFailure { onErr(it.message ?: "Ошибка загрузки") }
    }
}

/**
 * Does nothing while busy; an "ok" reply goes to onOk, and show gets (null, null) first, then the
 * reply's error and notice (or the failure's message).
 */
internal fun winPost(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    path: String,
    form: Map<String, String>,
    onOk: (JSONObject) -> Unit,
    show: (err: String?, notice: String?) -> Unit,
) {
    if (busy.value) return
    scope.launch {
        busy.value = true
        show(null, null)
        runCatching { JSONObject(Net.postForm(path, form).second) }
            .onSuccess { o -> if (o.optBoolean("ok")) onOk(o); show(jsonErr(o), jsonMsg(o)) }
            .onFailure { show(it.message ?: "Ошибка", null) }
        busy.value = false
    }
}

@Composable
internal fun WinList(data: JSONObject?, err: String?, onRetry: () -> Unit, key: String,
                     row: @Composable LazyItemScope.(JSONArray, Int) -> Unit) {
    if (data == null) { WinCenterLoad(err, onRetry); return }
    val list = data.optJSONArray(key) ?: JSONArray()
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        items(list.length()) { i -> row(list, i) }
    }
}

@Composable
internal fun WinListScreen(title: String, path: String, key: String, stack: WinStack, onBack: () -> Unit, onClose: () -> Unit,
                           row: @Composable LazyItemScope.(JSONArray, Int) -> Unit) {
    val data = remember { mutableStateOf<JSONObject?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    var tick by remember { mutableIntStateOf(0) }
    WinLoad(path, tick, data) { err = it }
    WinScaffold(title, canBack = stack.canBack, onBack = onBack, onClose = onClose, onRefresh = { tick++ }) {
        WinList(data.value, err, { tick++ }, key, row)
    }
}
