/*
 * The party finder (party_finder.php): the open parties the game lists, one PartyFinderItem card
 * each. A tap on the leader's nick opens the player's window, "Написать лидеру" the private chat.
 */
package ru.bradatro.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import org.json.JSONArray

@Composable
fun PartyFinderScreen(stack: WinStack, onPrv: (String) -> Unit, onBack: () -> Unit, onClose: () -> Unit) {
    var list by remember { mutableStateOf<JSONArray?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    var tick by remember { mutableIntStateOf(0) }
    // A failed reload keeps the list on screen and shows the error over it.
    LaunchedEffect(tick) {
        err = null
        runCatching { Net.getJson("/api/m/party_finder.php") }
            .onSuccess { j -> err = jsonErr(j); if (err == null) list = j.optJSONArray("parties") ?: JSONArray() }
            .onFailure { err = it.message ?: "Нет связи с сервером" }
    }
    val items = list
    WinScaffold("Поиск группы", canBack = stack.canBack, onBack = onBack, onClose = onClose, onRefresh = { tick++ },
        errText = err.takeIf { items != null }, onErrDismiss = { err = null }) {
        when {
            items == null -> WinCenterLoad(err) { tick++ }
            items.length() == 0 -> WinEmpty("⚔", "Открытых групп нет", "Соберите свою группу в меню «Группа»")
            else -> LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                val row = PartyFinderItem(items, stack, onPrv)
                items(items.length()) { i -> with(row) { invoke(i) } }
            }
        }
    }
}
