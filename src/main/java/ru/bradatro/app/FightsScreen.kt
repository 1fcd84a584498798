/*
 * The fights window: tabs for the running fights, duels, the Arena of equals, the battlegrounds and
 * the dungeons, each loaded from /api/m/fights.php?tab=. The arena is native (passes, schedule, my
 * lobby, creating a lobby, the open lobbies and joining one); the battlegrounds show the penalty
 * card and the dungeons the queue card. What has no native piece is left to the game's own page,
 * which the tab offers in a web window. Every action goes through fightsScreenDoAct, whose reply is
 * the tab's refreshed state; a reply that leads to the game page closes the window.
 */
package ru.bradatro.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

private val FIGHT_TABS = listOf(
    MTab("running", "Текущие"), MTab("duel", "Дуэли"), MTab("arena", "Арена"),
    MTab("bg", "Поля битв"), MTab("dungeons", "Подземелья"),
)

/** The game's own page of a tab. */
private fun fightsWebUrl(tab: String) = when (tab) {
    "duel" -> "/pvp_duel.php"
    "bg" -> "/area_bgs.php"
    "dungeons" -> "/dungeons.php"
    else -> "/area_fights.php?mode=$tab"
}

@Composable
fun FightsScreen(w: Win.Fights, stack: WinStack, game: GameWeb, onBack: () -> Unit, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    val tab = remember(w) { mutableStateOf(w.initialTab) }
    val data = remember(w) { mutableStateOf<JSONObject?>(null) }
    val busy = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf("") }
    val notice = remember { mutableStateOf("") }
    val arenaEl = remember { mutableIntStateOf(0) }
    val arenaTrend = remember { mutableIntStateOf(0) }
    val joinRoomId = remember { mutableIntStateOf(0) }
    val showArenaCreate = remember { mutableStateOf(false) }
    val arenaConfirm = remember { mutableStateOf<Pair<String, Map<String, String>>?>(null) }
    var tick by remember(w) { mutableIntStateOf(0) }
    LaunchedEffect(w, tab.value, tick) {
        runCatching { Net.getJson("/api/m/fights.php?tab=${tab.value}") }
            .onSuccess { j -> if (j.optBoolean("ok")) data.value = j else err.value = jsonErr(j) ?: "Ошибка" }
            .onFailure { err.value = it.message ?: "Ошибка" }
    }
    // My lobby updates itself while it waits for players and for the fight's start.
    LaunchedEffect(data.value) {
        if (data.value?.optJSONObject("my_lobby") != null) { delay(5_000); tick++ }
    }
    val d = data.value
    val elixirs = d?.optJSONArray("elixirs") ?: JSONArray()
    val trends = d?.optJSONArray("trends") ?: JSONArray()
    Box(Modifier.fillMaxSize()) {
        WinScaffold(
            title = "Бои", canBack = stack.canBack, onBack = onBack, onClose = onClose,
            onRefresh = { tick++ }, busy = busy.value,
            errText = err.value.ifBlank { null }, onErrDismiss = { err.value = "" },
            noticeText = notice.value.ifBlank { null }, onNoticeDismiss = { notice.value = "" },
        ) {
            WinTabs(FIGHT_TABS, tab.value) { tab.value = it; data.value = null }
            if (d == null) {
                WinCenterLoad(err.value.ifBlank { null }) { tick++ }
                return@WinScaffold
            }
            LazyColumn(
                Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                if (d.optBoolean("in_fight")) item { FightsCloseItem(onClose, game) }
                when (tab.value) {
                    "arena" -> {
                        val my = d.optJSONObject("my_lobby")
                        val rooms = d.optJSONArray("rooms") ?: JSONArray()
                        val open = d.optBoolean("signups_open")
                        val levelOk = d.optBoolean("level_ok")
                        item {
                            with(PassesItem(d.optInt("passes"), parseMPart(d.optJSONObject("buy_gold")),
                                parseMPart(d.optJSONObject("buy_dmd")), d.optInt("extra_passes"), arenaConfirm)) { invoke() }
                        }
                        if (!open) item { FightsScheduleItem(d.optJSONArray("schedule") ?: JSONArray()) }
                        if (my != null) item {
                            FightsLobbyItem(my.optJSONArray("members") ?: JSONArray(), my.optBoolean("starting"), stack,
                                my.optInt("slots"), my.optInt("filled"), my.optBoolean("in_fight"), str(my, "fmt"),
                                my.optInt("room_id"), my, scope, tab, arenaConfirm, busy, err, notice, data, onClose, game)
                        } else {
                            if (open && levelOk) item {
                                FightsCreateItem(elixirs, trends, arenaEl.intValue, arenaTrend.intValue,
                                    { arenaEl.intValue = it }, { arenaTrend.intValue = it }, { showArenaCreate.value = it }, busy.value)
                            }
                            item { FightsOpenRoomsItem(rooms) }
                            fightsRoomItems(rooms, open, levelOk, trends, arenaTrend, joinRoomId)
                        }
                    }
                    "bg" -> d.optJSONObject("penalty")?.let { penalty ->
                        item { PenaltyItemContent(penalty, scope, tab, onClose, game, busy, err, notice, data)(this) }
                    }
                    "dungeons" -> d.optJSONObject("queue")?.let { q ->
                        item { FightsDungeonQueueItem(q.optBoolean("confirm"), q, scope, tab, onClose, game, busy, err, notice, data)(this) }
                    }
                }
                // What the tab has no native piece for stays on the game's page, as in StubWin.
                if (tab.value != "arena") item {
                    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                        if (tab.value == "running" || tab.value == "duel") {
                            Text("Раздел временно без нативного экрана", color = LD.dim, fontSize = 15.sp)
                            Spacer(Modifier.height(16.dp))
                        }
                        GoldButton("Открыть веб-версию", onClick = {
                            stack.push(Win.Web(fightsWebUrl(tab.value), FIGHT_TABS.firstOrNull { it.id == tab.value }?.title ?: "Бои"))
                        }, modifier = Modifier.fillMaxWidth())
                    }
                }
            }
        }
        WinSheet(showArenaCreate.value, { showArenaCreate.value = false }) {
            FightsSheetContent(elixirs, trends, scope, tab, onClose, game, arenaEl, arenaTrend, showArenaCreate, busy, err, notice, data)
        }
        // Joining an open lobby: its "Войти" names the room and presets the build; like the fight's
        // start, the join is confirmed, naming the build it sends.
        LaunchedEffect(joinRoomId.intValue) {
            val room = joinRoomId.intValue
            if (room <= 0) return@LaunchedEffect
            joinRoomId.intValue = 0
            val build = (0 until trends.length()).mapNotNull { trends.optJSONObject(it) }.firstOrNull { it.optInt("id") == arenaTrend.intValue }
            arenaConfirm.value = "Войти в лобби #$room (раскачка: ${build?.str("title").orEmpty()})?" to
                mapOf("action" to "join_room", "room_id" to "$room", "trend" to "${arenaTrend.intValue}")
        }
        arenaConfirm.value?.let { (text, params) ->
            WinConfirmDialog("Арена равных", text, "Да", "Отмена", onConfirm = {
                arenaConfirm.value = null
                fightsScreenDoAct(scope, busy, err, notice, tab, data, onClose, game, params)
            }, onDismiss = { arenaConfirm.value = null })
        }
    }
}

/**
 * Sends a fights action with the current tab and applies the reply: its state replaces the
 * window's when ok, its error and success texts go to the banners, and a "url" in it (a fight
 * that has begun) closes the window and takes the game page there.
 */
internal fun fightsScreenDoAct(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    err: MutableState<String>,
    notice: MutableState<String>,
    tab: MutableState<String>,
    data: MutableState<JSONObject?>,
    onClose: () -> Unit,
    game: GameWeb,
    params: Map<String, String>,
) {
    if (busy.value) return
    scope.launch {
        busy.value = true
        err.value = ""; notice.value = ""
        runCatching {
            val (_, body) = Net.postForm("/api/m/fights.php", params + ("tab" to tab.value))
            JSONObject(body)
        }.onSuccess { o ->
            if (o.optBoolean("ok")) data.value = o
            err.value = jsonErr(o) ?: ""; notice.value = jsonMsg(o) ?: ""
            val url = str(o, "url")
            if (url.isNotBlank()) { onClose(); game.openLink(url) }
        }.onFailure { err.value = it.message ?: "Ошибка" }
        busy.value = false
    }
}

/** The body of FightsCloseItem: the hero is in a fight, and the button takes him back to it. */
@Composable
fun ColumnScope.CombatCloseContent(onClose: () -> Unit, game: GameWeb) {
    Text("Вы сейчас в бою", color = WinTheme.okGreen, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(8.dp))
    WinOutlined("Вернуться в бой", {
        onClose()
        game.openLink("/fight.php")
    }, Modifier.fillMaxWidth())
}
