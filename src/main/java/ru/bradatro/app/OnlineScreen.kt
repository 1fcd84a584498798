/*
 * Who is in the game (users.php), opened from the chat: the players in the hero's location, then
 * those elsewhere. PlayerRow draws one player; a tap on the nick opens the player's card through
 * the page's showUserInfo, and the chips address the player in the chat or privately.
 */
package ru.bradatro.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/**
 * Loads the players list through Api.users in an effect keyed on the load counter. The refresh
 * button and the retry of WinCenterLoad both bump that counter to fetch again. Until the first
 * success WinCenterLoad shows the wait or the error; after it, the list shows the here section,
 * then the elsewhere section and the instance count. PlayerRow passes each player's taps to the
 * screen's callbacks.
 */
@Composable
fun OnlineScreen(onTo: (String) -> Unit, onPrv: (String) -> Unit, onJs: (String) -> Unit, onClose: () -> Unit) {
    BackHandler(onBack = onClose)
    var online by remember { mutableStateOf<Online?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    // Reload counter: each increment restarts the LaunchedEffect below, so one more Api.users call
    // runs.
    var load by remember { mutableIntStateOf(0) }
    LaunchedEffect(load) {
        // Only err is reset here; online keeps its last value, so a failed reload leaves the old
        // list shown, and err shows only while online is null.
        err = null
        // Any exception from the call sets one fixed message, whatever its cause.
        runCatching { Api.users() }.onSuccess { online = it }.onFailure { err = "Не удалось загрузить список игроков" }
    }
    // A local copy lets the null check below smart-cast, which the delegated state property cannot
    // do.
    val o = online
    Column(Modifier.fillMaxSize().background(LD.bg)) {
        Row(Modifier.fillMaxWidth().background(LD.panel).padding(start = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            // With a total of 42 the title reads "В игре (42)"; before the first load it is just
            // "В игре".
            Text("В игре" + (o?.let { " (${it.total})" } ?: ""), Modifier.weight(1f), color = LD.gold, fontSize = 18.sp,
                fontWeight = FontWeight.Bold, fontFamily = FontFamily.Serif)
            IconButton({ load++ }) { Icon(Icons.Filled.Refresh, "Обновить", tint = LD.text) }
            IconButton(onClick = onClose) { Icon(Icons.Filled.Close, "Закрыть", tint = LD.text) }
        }
        if (o == null) WinCenterLoad(err) { load++ }
        else LazyColumn(Modifier.weight(1f).fillMaxWidth().padding(horizontal = 12.dp)) {
            // A blank area falls back to "Здесь"; the count is the size of the here list.
            item { WinSectionHeader(o.area.ifBlank { "Здесь" }, "${o.here.size}") }
            val here = HerePlayerItem(o, onTo, onPrv, onJs)
            items(o.here.size) { here(this, it) }
            // The second header and its rows are skipped when no one is elsewhere.
            if (o.other.isNotEmpty()) {
                item { WinSectionHeader(o.otherTitle, "${o.other.size}") }
                val other = OtherPlayerItem(o, onTo, onPrv, onJs)
                items(o.other.size) { other(this, it) }
            }
            // The instance line appears only for a positive count.
            if (o.instances > 0) item { Text("В инстансах: ${o.instances}", color = LD.dim, fontSize = 12.sp) }
        }
    }
}

/** One player: nick [level] with the mobile mark, clan and state (and location when elsewhere), then the chips. */
@Composable
fun PlayerRow(p: Player, other: Boolean, onTo: (String) -> Unit, onPrv: (String) -> Unit, onJs: (String) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        // JSONObject.quote wraps and escapes the nick, so quotes in it still give a valid script
        // string: nick Ann with id 7 gives showUserInfo("Ann", 7).
        Column(Modifier.weight(1f).clickable { onJs("showUserInfo(${JSONObject.quote(p.nick)}, ${p.id})") }) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Enemy colour wins over self colour, which wins over the plain text colour.
                Text("${p.nick} [${p.level}]", color = if (p.enemy) LD.danger else if (p.self) LD.gold else LD.text,
                    fontSize = 14.sp, fontWeight = FontWeight.Bold)
                if (p.mobile) MobileMark(Modifier.padding(start = 4.dp).size(10.dp, 15.dp))
            }
            // Missing parts drop out: clan X, in a fight, no ghost, listed elsewhere in Forest
            // gives "X · в бою · Forest". The area is added only for the elsewhere list.
            val marks = listOfNotNull(p.clan.ifBlank { null }, "в бою".takeIf { p.inFight }, "призрак".takeIf { p.ghost },
                p.area.takeIf { other && it.isNotBlank() })
            if (marks.isNotEmpty()) Text(marks.joinToString(" · "), color = LD.dim, fontSize = 12.sp)
        }
        // The hero's own row gets no chips.
        if (!p.self) {
            WinChip("В чат") { onTo(p.nick) }
            Spacer(Modifier.width(6.dp))
            WinChip("Приват") { onPrv(p.nick) }
        }
    }
}
