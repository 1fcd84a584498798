/*
 * The crafting window: the hero's professions as tabs, the recipes of the chosen one (the server
 * applies the favourites filter) with their ingredients, and the amount sheet for recipes that
 * can be made several at a time. Every action goes through craftScreenDoAct, whose reply (the
 * whole view for the same mode and filter) replaces the screen's data.
 */
package ru.bradatro.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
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
import org.json.JSONObject

@Composable
fun CraftScreen(w: Win.Craft, stack: WinStack, onBack: () -> Unit, onClose: () -> Unit) {
    val data = remember(w) { mutableStateOf<JSONObject?>(null) }
    val err = remember(w) { mutableStateOf("") }
    val notice = remember(w) { mutableStateOf("") }
    val busy = remember(w) { mutableStateOf(false) }
    val tick = remember(w) { mutableIntStateOf(0) }
    val mode = remember(w) { mutableIntStateOf(w.initialMode) }
    val filter = remember(w) { mutableStateOf("all") }
    val craftSheet = remember(w) { mutableStateOf<JSONObject?>(null) }
    val craftAmt = remember(w) { mutableIntStateOf(1) }
    val scope = rememberCoroutineScope()
    // Mode 0 asks for the server's choice of profession; the filter is applied by the server.
    LaunchedEffect(w, mode.intValue, filter.value, tick.intValue) {
        runCatching { Net.getJson("/api/m/craft.php?mode=${mode.intValue}&filter=${filter.value}") }
            .onSuccess { if (it.optBoolean("ok")) data.value = it; err.value = jsonErr(it) ?: "" }
            .onFailure { err.value = it.message ?: "Ошибка" }
    }
    Box(Modifier.fillMaxSize()) {
        WinScaffold(
            title = "Ремесло", canBack = stack.canBack, onBack = onBack, onClose = onClose,
            onRefresh = { tick.intValue++ }, busy = busy.value,
            errText = err.value.takeIf { it.isNotBlank() && data.value != null }, onErrDismiss = { err.value = "" },
            noticeText = notice.value.ifBlank { null }, onNoticeDismiss = { notice.value = "" },
        ) {
            CraftScreenBody(data.value, mode, stack, scope, err, tick, filter, busy, notice, craftSheet, data, craftAmt)
        }
        WinSheet(open = craftSheet.value != null, onDismiss = { craftSheet.value = null }) {
            val r = craftSheet.value ?: return@WinSheet
            Text(r.str("title"), color = winQColor(r.str("color")), fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(10.dp))
            WinStepper(craftAmt.intValue, 1, r.optInt("max_cnt", 1)) { craftAmt.intValue = it }
            Spacer(Modifier.height(12.dp))
            GoldButton("Создать ×${craftAmt.intValue}", onClick = {
                craftScreenDoAct(scope, busy, err, notice, craftSheet, mode, filter, data,
                    mapOf("action" to "craft", "recipe_id" to r.optInt("id").toString(), "cnt" to craftAmt.intValue.toString()))
            }, modifier = Modifier.fillMaxWidth(), busy = busy.value)
        }
    }
}

/**
 * Sends a craft action with the current mode and filter, so the reply shows the same view; an ok
 * reply replaces the data and closes the amount sheet, its texts go to the banners.
 */
fun craftScreenDoAct(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    err: MutableState<String>,
    notice: MutableState<String>,
    craftSheet: MutableState<JSONObject?>,
    mode: MutableIntState,
    filter: MutableState<String>,
    data: MutableState<JSONObject?>,
    params: Map<String, String>,
) = winScreenAct(scope, busy, err, notice, "/api/m/craft.php", params + ("mode" to "${mode.intValue}") + ("filter" to filter.value)) {
    data.value = it; craftSheet.value = null
}
