/*
 * Shows one artifact, artifact type or set, fetched as JSON from the mobile API and fetched again
 * whenever tick changes. The loading state (data, err, tick) is keyed to w, so opening another
 * window resets it, while notice, busy and confirmAction persist. An action waits in confirmAction
 * until the dialog confirms it, then doBagAct runs it under busy.
 */
package ru.bradatro.app

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONObject
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONArray
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.key

@Composable
fun ArtifactScreen(
    w: Win.Artifact,
    stack: WinStack,
    game: GameWeb,
    onBack: () -> Unit,
    onClose: () -> Unit,
) {
    // Keyed on w, so switching windows drops the previously loaded JSON.
    val dataState = remember(w) { mutableStateOf<JSONObject?>(null) }
    val errState = remember(w) { mutableStateOf<String?>(null) }
    val tickState = remember(w) { mutableIntStateOf(0) }
    val noticeState = remember { mutableStateOf<String?>(null) }
    val busyState = remember { mutableStateOf(false) }
    val confirmState = remember { mutableStateOf<Pair<String, String>?>(null) } // action to confirm and its message
    var data by dataState
    var err by errState
    var tick by tickState
    var notice by noticeState
    var busy by busyState
    var confirmAction by confirmState
    val scope = rememberCoroutineScope()

    // Загрузка по артефакту, артикулу или комплекту; перезапускается при смене tick.
    LaunchedEffect(w, tick) {
        err = null
        val qs = StringBuilder("/api/m/artifact.php?")
        // Each positive id appends "name=value&", e.g. artifactId 5 with the rest unset gives
        // "/api/m/artifact.php?artifact_id=5&"; the trailing "&" is sent as is.
        if (w.artifactId > 0) qs.append("artifact_id=").append(w.artifactId).append("&")
        if (w.artikulId > 0) qs.append("artikul_id=").append(w.artikulId).append("&")
        if (w.setId > 0) qs.append("set_id=").append(w.setId).append("&")
        if (w.userStore) qs.append("user_store=1&")
        // A reply without ok=true sets err from jsonErr or the not-found text, and a thrown
        // exception uses its message; data keeps any earlier result.
        runCatching { Net.getJson(qs.toString()) }
            .onSuccess { j -> if (j.optBoolean("ok")) data = j else err = jsonErr(j) ?: "Предмет не найден" }
            .onFailure { e -> err = e.message ?: "Ошибка загрузки" }
    }

    val j = data
    // Until loading finishes data is null, so the single-item title shows.
    val isSet = j != null && j.optBoolean("is_set")
    val title = when {
        isSet -> "Комплект"
        else -> "Предмет" // загрузка либо одиночный предмет
    }

    // Действие над предметом в инвентаре, вызывается после подтверждения.
    fun doBagAct(act: String) {
        // Ignored while another action runs or before data has loaded.
        if (busy || data == null) return
        doBagAct(scope, dataState, busyState, noticeState, errState, stack, onBack, tickState, act)
    }

    // err reaches the banner only once data exists; onRefresh increments tick, which restarts the
    // LaunchedEffect load.
    WinScaffold(
        title = title,
        canBack = stack.canBack,
        onBack = onBack,
        onClose = onClose,
        onRefresh = { tick++ },
        busy = busy,
        errText = if (j != null) err else null,
        onErrDismiss = { err = null },
        noticeText = notice,
        onNoticeDismiss = { notice = null },
    ) {
        ArtifactScreenContent(j, tickState, isSet, stack, errState, dataState, scope, onBack, confirmState, busyState, noticeState).run { Content() }
    }

    // Confirm dialog for item actions
    val act = confirmAction
    // Confirming clears the pending action before running it, so the dialog closes even when
    // doBagAct returns early.
    if (act != null) {
        AlertDialog(
            onDismissRequest = { confirmAction = null },
            text = { Text(act.second, color = LD.text, fontSize = 15.sp) },
            confirmButton = {
                TextButton(onClick = {
                    confirmAction = null
                    doBagAct(act.first)
                }) { ConfirmButtonText(act.first)(this) }
            },
            dismissButton = { TextButton(onClick = { confirmAction = null }) { Text("Отмена", color = LD.muted) } },
            containerColor = LD.panelSolid,
        )
    }
}

/*
 * Sends a backpack action for the current artifact on a coroutine, using the small state
 * accessors. The reply either opens a web window from form_url, or sets the error and notice and
 * then closes the screen after a successful drop or adds one to tick.
 */

// State accessors for the artifact screen and the helper that starts a backpack action request.

private fun getData(state: MutableState<JSONObject?>): JSONObject? {
    return state.value
}

internal fun getErr(state: MutableState<String?>): String? {
    return state.value
}

internal fun getBusy(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setBusy(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun getNotice(state: MutableState<String?>): String? {
    return state.value
}

internal fun getTick(state: MutableIntState): Int {
    return state.intValue
}

private fun getPair(state: MutableState<Pair<String, String>>): Pair<String, String> {
    return state.value
}

private fun setErr(state: MutableState<String?>, v: String?) { state.value = v }
private fun setNotice(state: MutableState<String?>, v: String?) { state.value = v }
private fun setTick(state: MutableIntState, v: Int) { state.intValue = v }

internal fun doBagAct(
    scope: CoroutineScope,
    data: MutableState<JSONObject?>,
    busy: MutableState<Boolean>,
    notice: MutableState<String?>,
    err: MutableState<String?>,
    stack: WinStack,
    onBack: () -> Unit,
    tick: MutableIntState,
    action: String,
) {
    // With no data the call returns here; optInt gives 0 when "id" is missing, which the next
    // check rejects.
    val id = getData(data)?.optInt("id") ?: return
    if (getBusy(busy) || id <= 0) return
    scope.launch {
        // Clears old messages so earlier text is not shown beside the new result.
        setBusy(busy, true); setNotice(notice, null); setErr(err, null)
        runCatching { Net.getJson("/api/m/backpack.php?action=$action&artifact_id=$id") }.onSuccess { j ->
            val fu = str(j, "form_url")
            // A non-blank form_url opens a window titled with the artifact title, or "Действие"
            // when that title is blank or missing.
            if (fu.isNotBlank()) { val t = getData(data)?.let { str(it, "title") }?.ifBlank { null } ?: "Действие"; stack.push(Win.Web(fu, t)) }
            else { setErr(err, jsonErr(j)); setNotice(notice, jsonMsg(j)); if (getErr(err) == null) { if (action == "drop") onBack() else setTick(tick, getTick(tick) + 1) } }
        }.onFailure { e -> setErr(err, e.message ?: "Ошибка") }
        // Runs after both outcomes, since runCatching keeps a failed request from skipping it.
        setBusy(busy, false)
    }
}

/*
 * Renders an artifact set from a JSON object: a header card tinted by the set's color, then one
 * tappable row per object in its "items" array. Tapping a row pushes a Win.Artifact for that
 * item's artikul_id onto the shared WinStack, so navigation goes through the stack.
 */

@Composable
internal fun ArtifactSetBody(json: JSONObject, stack: WinStack) {
    // A missing or non-array "items" becomes an empty array, so the header shows "0 шт." and no
    // rows are drawn.
    val items = json.optJSONArray("items") ?: JSONArray()
    val qc = winQColor(json.str("color"))
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The accent is the set color at 70% opacity, while the title uses it fully.
        WinCard(borderColor = qc.copy(alpha = 0.7f)) {
            Text(json.str("title"), color = qc, fontSize = 18.sp, fontFamily = FontFamily.Serif, fontWeight = FontWeight.Bold)
            val desc = json.str("description")
            if (desc.isNotBlank()) {
                Spacer(Modifier.height(6.dp))
                Text(desc, color = LD.text, fontSize = 13.sp, lineHeight = 19.sp)
            }
        }
        WinSectionHeader("Предметы комплекта", "${items.length()} шт.")
        for (i in 0 until items.length()) {
            // Non-object entries are skipped but still counted in the header, so a 5-element array
            // holding one string shows "5 шт." over four rows.
            val item = items.optJSONObject(i) ?: continue
            // optInt gives 0 when artikul_id is absent or not numeric, and that 0 is still pushed
            // on tap.
            val aid = item.optInt("artikul_id")
            WinCard(onClick = { stack.push(Win.Artifact(artikulId = aid)) }) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    WinIcon(item.str("img"), item.str("color"), size = 46.dp)
                    Spacer(Modifier.width(10.dp))
                    // weight(1f) gives the text column the remaining width, keeping the chevron at
                    // the right edge.
                    Column(Modifier.weight(1f)) {
                        val iqc = winQColor(item.str("color"))
                        Text(item.str("title"), color = iqc, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        val lvl = item.optInt("level_min")
                        // Shown only for a positive level_min, so an absent or zero value hides
                        // the line.
                        if (lvl > 0) Text("От $lvl ур.", color = LD.dim, fontSize = 11.sp)
                    }
                    Text("›", color = LD.gold, fontSize = 20.sp)
                }
            }
        }
    }
}

/*
 * Sends a friend add or remove request for the user held in shared state and draws small labelled
 * stat bars. friendToggle reads that user, launches the request in the caller's scope and reports
 * back only through the busy, notice, err and tick states the caller passes in. StatMiniBar holds
 * no state and draws a label, a "value / max" caption and a bar filled in proportion. The one-line
 * helpers only read or write those state holders.
 */

private fun readUserJson(state: MutableState<JSONObject?>): JSONObject? = state.value
private fun readErr(state: MutableState<String?>): String? = state.value
private fun readNotice(state: MutableState<String?>): String? = state.value
private fun readFlag(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readOtherText(state: MutableState<String?>): String? = state.value
private fun readCounter(state: MutableIntState): Int = state.intValue
private fun writeNotice(state: MutableState<String?>, value: String?) { state.value = value }
private fun writeErr(state: MutableState<String?>, value: String?) { state.value = value }
private fun writeCounter(state: MutableIntState, value: Int) { state.intValue = value }

// Adds or removes the shown user as a friend; on success bumps the tick counter.
internal fun friendToggle(
    scope: CoroutineScope,
    state: MutableState<JSONObject?>,
    busy: MutableState<Boolean>,
    notice: MutableState<String?>,
    err: MutableState<String?>,
    tick: MutableIntState,
    add: Boolean,
) {
    // Returns without launching anything if no user is loaded, so busy is never set in that case.
    val user = readUserJson(state) ?: return
    val nick = user.str("nick")
    val uid = user.optInt("id")
    scope.launch {
        // Notice and error are cleared before the request so a message from an earlier action does
        // not stay on screen.
        writeFlag(busy, true)
        writeNotice(notice, null)
        writeErr(err, null)
        // Adding addresses the user by URL-encoded nick, so "a b" is sent as "a%20b", while
        // removing addresses them by numeric id.
        val act = if (add) "add&mode=friend&nick=${Uri.encode(nick)}" else "remove&user_id=$uid"
        runCatching { Net.getJson("/api/m/friends.php?action=$act") }
            .onSuccess {
                // Error and message are both taken from the parsed response, and tick goes up on
                // any response that parses, even one carrying an error.
                writeErr(err, it.jsonErr())
                writeNotice(notice, it.jsonMsg())
                writeCounter(tick, readCounter(tick) + 1)
            }
            .onFailure { writeErr(err, it.message) }
        // Runs after either outcome, so busy always ends false once the launched request finishes
        // or fails.
        writeFlag(busy, false)
    }
}

@Composable
internal fun StatMiniBar(
    label: String,
    value: Int,
    maxV: Int,
    color: Color,
    modifier: Modifier = Modifier,
) {
    // Fill fraction is clamped, so value 30 of 120 gives 0.25, 150 of 120 gives 1, and a maxV of 0
    // or less gives an empty bar.
    val frac = if (maxV > 0) (value.toFloat() / maxV.toFloat()).coerceIn(0f, 1f) else 0f
    Column(modifier = modifier, verticalArrangement = Arrangement.Top) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text(label, color = LD.dim, fontSize = 10.sp, fontWeight = FontWeight.Bold)
            Text(
                "$value / $maxV",
                color = LD.text,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold
            )
        }
        Spacer(Modifier.height(2.dp))
        // The 6dp track is clipped to rounded corners, which also rounds the inner fill drawn
        // inside it.
        Box(
            Modifier
                .fillMaxWidth()
                .height(6.dp)
                .clip(RoundedCornerShape(3.dp))
                .background(Color(0xFF140E08))
        ) {
            // The fill spans the track's height and frac of its width.
            Box(
                Modifier
                    .fillMaxHeight()
                    .fillMaxWidth(frac)
                    .background(color)
            )
        }
    }
}

/*
 * Shows one creature's details, fetched as JSON from the bot_info endpoint using the window's bot,
 * item and fight ids, inside a WinScaffold with back, close and refresh actions. BotInfoScreen
 * owns the load state and a tick counter; incrementing tick from refresh or retry reruns the
 * request. Once data arrives, CardBody draws the header card with level, strength, HP and MP.
 * ArtifactBody draws one card per entry of the "effects" array, and tapping a card pushes an
 * Artifact window onto the shared WinStack.
 */

/* ===================== Экраны (инфо) ===================== */

@Composable
fun BotInfoScreen(w: Win.BotInfo, stack: WinStack, onBack: () -> Unit, onClose: () -> Unit) {
    // Keyed by w, so opening a different creature starts again from null and shows the loader
    // instead of the previous creature's data.
    var data by remember(w) { mutableStateOf<JSONObject?>(null) }
    var err by remember(w) { mutableStateOf<String?>(null) }
    // Увеличение tick перезапускает загрузку
    var tick by remember(w) { mutableIntStateOf(0) }
    // Reruns whenever w changes or tick is bumped. Only err is cleared here, so an already loaded
    // card stays visible during a refresh and is replaced only when a successful response arrives.
    LaunchedEffect(w, tick) {
        err = null
        val resp = runCatching {
            Net.getJson("/api/m/bot_info.php?bot_id=${w.botId}&artikul_id=${w.artikulId}&fight_id=${w.fightId}")
        }
        // A response parsed without error still counts as a failure unless "ok" is true; the
        // message then comes from jsonErr, or the fixed fallback when that gives null.
        resp.onSuccess { if (it.optBoolean("ok")) { data = it } else { err = jsonErr(it) ?: "Существо не найдено" } }
            .onFailure { err = it.message ?: "Ошибка загрузки" }
    }
    val d = data
    WinScaffold(
        title = d?.str("nick")?.ifBlank { "Существо" } ?: "Существо",
        subtitle = d?.let { "Уровень ${it.optInt("level")}" },
        canBack = stack.canBack, onBack = onBack, onClose = onClose, onRefresh = { tick++ }
    ) {
        // Until the first successful load, only the loader or error view is drawn, and its retry
        // bumps tick just as refresh does.
        if (d == null) { WinCenterLoad(err, onRetry = { tick++ }); return@WinScaffold }
        val effects = d.optJSONArray("effects") ?: JSONArray()
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start
        ) {
            WinCard { CardBody(d) }
            if (effects.length() > 0) {
                WinSectionHeader("Умения и эффекты")
                for (i in 0 until effects.length()) {
                    // Entries that are not JSON objects are skipped silently rather than drawn as
                    // empty cards.
                    val e = effects.optJSONObject(i) ?: continue
                    // A missing artikul_id makes optInt return 0, so the pushed Artifact window
                    // gets 0.
                    WinCard(onClick = { stack.push(Win.Artifact(artikulId = e.optInt("artikul_id"))) }) { ArtifactBody(e) }
                }
            }
        }
    }
}

@Composable
private fun ArtifactBody(effect: JSONObject) {
    // A missing "opt" falls back to an empty object, so every optInt below returns 0 and its pill
    // is hidden.
    val opt = effect.optJSONObject("opt") ?: JSONObject()
    Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
        ArtifactPrew(id = effect.optInt("id"), si = effect.optInt("si"), art = effect.str("artik"), artikul = effect.optInt("artikul_id"), slu = effect.str("slu"))
        Text(effect.str("name").orEmpty(), color = WinText, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Only positive values get a pill: for example, uron 0 or a missing field shows
            // nothing, and uron 12 shows "урон 12".
            opt.optInt("uron").takeIf { it > 0 }?.let { StatPill("урон", it) }
            opt.optInt("kol_vo_der").takeIf { it > 0 }?.let { StatPill("удары", it) }
        }
        effect.str("box_nick_raw")?.takeIf { it.isNotBlank() }?.let {
            Text("Владелец: ${htmlToSpan(it).text}", color = WinMuted, fontSize = 13.sp)
        }
        effect.str("set_html_raw")?.takeIf { it.isNotBlank() }?.let {
            val s = htmlToSpan(it)
            Text(s.text, color = WinGold, fontSize = BASE_FONT, fontWeight = FontWeight.SemiBold, inlineContent = s.inline,
                onTextLayout = { lr -> MediaRegistry.noteLayout(lr) })
        }
        // The attribute block is built from opt and drawn only when the resulting string is not
        // empty.
        val attrs = attrsList(opt); if (attrs.isNotEmpty()) {
            val s = htmlToSpan(attrs)
            Text(s.text, color = WinMuted, fontSize = 13.sp, inlineContent = s.inline,
                onTextLayout = { lr -> MediaRegistry.noteLayout(lr) })
        }
        opt.str("boi")?.takeIf { it.isNotBlank() }?.let {
            val s = htmlToSpan(it)
            Text(s.text, color = WinMuted, fontSize = 13.sp, inlineContent = s.inline,
                onTextLayout = { lr -> MediaRegistry.noteLayout(lr) })
        }
    }
}

@Composable
private fun CardBody(d: JSONObject) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        Row(verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
            Text(d.str("nick").orEmpty(), color = WinText, fontSize = 17.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            d.optInt("level").takeIf { it > 0 }?.let {
                Box(Modifier.background(WinBorder, RoundedCornerShape(6.dp)).padding(horizontal = 8.dp, vertical = 3.dp)) {
                    Text("ур.$it", color = WinText, fontSize = 12.sp, fontWeight = FontWeight.Medium)
                }
            }
        }
        val stats = d.opt("stats")
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // "stats" may come as a JSON number or a string. For example, 15 or "15" both show
            // "сила 15", while 0, "0" or "abc" show nothing. Any other type, such as a fractional
            // number, is ignored.
            when (stats) {
                is Int -> if (stats != 0) StatPill("сила", stats)
                is String -> stats.toIntOrNull()?.let { if (it != 0) StatPill("сила", it) }
            }
        }
        d.str("rejim")?.takeIf { it.isNotBlank() }?.let { Text(it, color = WinMuted, fontSize = 13.sp) }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // optInt gives 0 for missing fields, so a creature without HP data shows an empty
            // meter labelled "0/0".
            val maxHp = d.optInt("max_hp"); val hp = d.optInt("hp")
            Meter(hp, maxHp, WinRed, Modifier.weight(1f))
            Text("$hp/$maxHp", color = WinText, fontSize = 12.sp)
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            val maxMp = d.optInt("max_mp"); val mp = d.optInt("mp")
            Meter(mp, maxMp, Color(0xFF7E57C2), Modifier.weight(1f))
            Text("$mp/$maxMp", color = WinText, fontSize = 12.sp)
        }
        // The check uses optInt, but the raw string is displayed. For example, timeout "30" passes
        // and shows "Время: 30", while a value that optInt cannot read as a number gives 0 and
        // hides the line.
        if (d.optInt("timeout") != 0) Text("Время: ${d.str("timeout")}", color = WinMuted, fontSize = 12.sp)
    }
}

/*
 * Loads a player's effects, injuries and punishments as JSON and shows them in a three-tab window.
 * All state is keyed to the window value `w`. Bumping the `reload` counter re-runs the fetch in
 * `LaunchedEffect`. Until the first successful response, only a loading or error placeholder is
 * drawn. After that, the selected tab decides which array feeds the `LazyColumn`.
 */

/* ── ЭФФЕКТЫ: ник, уровень, три вкладки (эффекты / травмы / проклятия) ── */
@Composable
fun EffectsScreen(w: Win.Effects, stack: WinStack, onBack: () -> Unit, onClose: () -> Unit) {
    // Keying every `remember` on `w` means that opening a different `Win.Effects` discards the
    // previous data, error, tab and reload count.
    var data by remember(w) { mutableStateOf<JSONObject?>(null) }
    var err by remember(w) { mutableStateOf<String?>(null) }
    var tab by remember(w) { mutableStateOf(w.initialTab) }
    // For the same `w`, incrementing this counter is the only way to refetch. Both the scaffold's
    // refresh and the retry in `WinCenterLoad` do it.
    var reload by remember(w) { mutableIntStateOf(0) }

    // Runs again whenever `w` or `reload` changes. `err` is cleared but `data` is not, so a
    // previously loaded result stays on screen during a refetch.
    LaunchedEffect(w, reload) {
        err = null
        // A blank nick drops the query parameter entirely. Otherwise the nick is URL-encoded, so
        // "a b" is sent as "a%20b".
        val path = if (w.nick.isNotBlank()) "/api/m/effects.php?nick=" + Uri.encode(w.nick)
                   else "/api/m/effects.php"
        // A response without `ok` true keeps old data and sets `err`, falling back to a generic
        // message when `jsonErr` gives null. A thrown exception's message also becomes `err`.
        runCatching { Net.getJson(path) }
            .onSuccess { if (it.optBoolean("ok")) data = it else err = jsonErr(it) ?: "Не удалось загрузить" }
            .onFailure { err = it.message ?: "Ошибка" }
    }

    val d = data
    // Missing arrays become empty ones, so the tab labels show counts of 0 and the lists show
    // their empty messages.
    val arr = d?.optJSONArray("effects") ?: JSONArray()
    val inj = d?.optJSONArray("injuries") ?: JSONArray()
    val pun = d?.optJSONArray("punishments") ?: JSONArray()
    // Stays null until data arrives. For example, nick "X" at level 5 gives "X [5]".
    val subtitle = d?.let { it.str("nick") + " [" + it.optInt("level") + "]" }
    WinScaffold("Эффекты", subtitle, stack.canBack, onBack, onClose, onRefresh = { reload++ }) {
        // Returning from the content lambda here keeps the tabs and list from rendering until
        // `data` is non-null.
        if (d == null) { WinCenterLoad(err) { reload++ }; return@WinScaffold }
        WinTabs(
            listOf(
                MTab("effects", "Эффекты (${arr.length()})"),
                MTab("injuries", "Травмы (${inj.length()})"),
                MTab("punishments", "Проклятия (${pun.length()})")
            ),
            tab, { tab = it }
        )
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // A `tab` value matching none of the three keys renders an empty list.
            when (tab) {
                "injuries" -> if (inj.length() == 0) item { WinText("Травм нет ✓", C.dim) }
                else items(inj.length()) { i ->
                    val j = inj.optJSONObject(i) ?: return@items
                    // Injuries pass their `action` text to `winEdgeMod` where effects pass
                    // `description`.
                    val action = j.optString("action")
                    WinRow(
                        title = winItemName(j.str("name"), j.optString("life_path")),
                        sub = winEdgeMod(j.optInt("custom_points"), j.optInt("custom_chance"), action)
                    )
                    val p = winItemPath(j.optString("life_path"), j.optString("attrib_path"))
                    if (p != null) WinText("путь: $p", C.dim, size = 10.sp, mono = true)
                    j.optString("effect").takeIf { it.isNotBlank() }
                        ?.let { WinText(it, Color(0xFF7FD0E8), size = 11.sp) }
                    // `optBoolean` defaults to false, so an entry without `removable` also shows
                    // this warning.
                    if (!j.optBoolean("removable"))
                        WinText("Не снимается быстро или лечится за уровни", C.hp, size = 11.sp)
                }
                "punishments" -> if (pun.length() == 0) item { WinText("Проклятий нет ✓", C.dim) }
                else items(pun.length()) { i ->
                    val p = pun.optJSONObject(i) ?: return@items
                    WinText(winItemName(p.str("name"), p.optString("life_path")), C.goldLight, bold = true, size = 13.sp)
                    p.optString("description").takeIf { it.isNotBlank() }?.let { WinText(it, C.text, size = 12.sp) }
                    val date = p.optString("date")
                    // An empty or missing date shows the open-ended label instead of a remaining
                    // time.
                    WinText(if (date.isNotBlank()) "осталось $date" else "бессрочно", C.dim, size = 11.sp)
                }
                "effects" -> if (arr.length() == 0) item { WinText("Эффектов нет ✓", C.dim) }
                else items(arr.length()) { i ->
                    val e = arr.optJSONObject(i) ?: return@items
                    WinRow(
                        title = winItemName(e.str("name"), e.optString("life_path")),
                        sub = winEdgeMod(e.optInt("custom_points"), e.optInt("custom_chance"), e.optString("description"))
                    )
                    val p = winItemPath(e.optString("life_path"), e.optString("attrib_path"))
                    if (p != null) {
                        WinText("путь: $p", C.dim, size = 10.sp, mono = true)
                    }
                }
            }
        }
    }
}

/*
 * Loads one fight's details from the fights API and shows a header card plus one card per team
 * listing its fighters. FightInfoScreen owns the fetch state for the current info. It reruns the
 * request whenever tick changes, which the scaffold's refresh action and the loading placeholder's
 * retry both increment. Team arrays from the response go to FightTeamCard, where tapping a name or
 * effects icon pushes a new window onto the shared WinStack.
 */

// ── Fight info: info-карточка боя с обеих сторон (fights.php, tab=fight_info) ────
@Composable
fun FightInfoScreen(info: Win.FightInfo, stack: WinStack, onBack: () -> Unit, onClose: () -> Unit) {
    // State is remembered per info, so opening a different fight starts again from null data, no
    // error and tick zero.
    var data by remember(info) { mutableStateOf<JSONObject?>(null) }
    var err by remember(info) { mutableStateOf<String?>(null) }
    var tick by remember(info) { mutableIntStateOf(0) }
    // Runs on first composition and again each time tick increases. A new info cancels the running
    // request and starts another.
    LaunchedEffect(info, tick) {
        // Only the error is cleared before refetching, so earlier data stays on screen until a
        // successful response replaces it.
        err = null
        runCatching { Net.getJson("/api/m/fights.php?tab=fight_info&fight_id=${info.fightId}") }
            .onSuccess { j ->
                if (j.optBoolean("ok")) data = j else err = jsonErr(j) ?: "Бой не найден"
            }
            .onFailure { e -> err = e.message ?: "Ошибка" }
    }
    // Snapshot of the loaded fight for this composition
    val d = data
    WinScaffold(
        title = "Бой #${info.fightId}",
        subtitle = d?.let { j ->
            (if (j.optBoolean("running")) "Идёт сейчас" else "Завершён") +
                str(j, "area").takeIf { it.isNotBlank() }?.let { " · $it" }.orEmpty()
        },
        stack.canBack, onBack = onBack, onClose = onClose, onRefresh = { tick++ }
    ) {
        // Until something has loaded, the placeholder gets err and a retry callback that bumps
        // tick to rerun the effect.
        if (d == null) {
            WinCenterLoad(err) { tick++ }
            return@WinScaffold
        }
        // Missing team arrays become empty ones, so both team cards still render and show their
        // dash line.
        val team1 = d.optJSONArray("team1") ?: JSONArray()
        val team2 = d.optJSONArray("team2") ?: JSONArray()
        // optInt gives 0 when winner_team is absent, so neither card is highlighted. Only 1 or 2
        // marks a winner.
        val winner = d.optInt("winner_team")
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            item {
                WinCard {
                    val status = if (d.optBoolean("running")) "Идёт сейчас" else "Завершён"
                    val area = str(d, "area").takeIf { it.isNotBlank() }?.let { " · $it" }.orEmpty()
                    Text("#${info.fightId} · $status$area", color = WinTheme.textDim, fontSize = 12.sp)
                    // The outcome line needs a finished fight and a non-null result_type. A
                    // running fight hides it even when the field is present.
                    if (!d.optBoolean("running") && !d.isNull("result_type")) {
                        Text("Исход: ${str(d, "result_type")}", color = WinTheme.textMain,
                            fontWeight = FontWeight.Bold, fontSize = 13.sp)
                    }
                }
            }
            item { FightInfoCardItem(d, info) }
            item { FightInfoTeam1Item(team1, winner, stack, info) }
            item { FightInfoTeam2Item(team2, winner, stack, info) }
        }
    }
}

@Composable
internal fun FightTeamCard(title: String, fighters: JSONArray, isWinner: Boolean, stack: WinStack, fightId: Int) {
    WinCard(
        borderColor = if (isWinner) LD.gold else WinTheme.cardBorder
    ) {
        Text(if (isWinner) "$title — победитель" else title, color = WinTheme.textMain,
            fontWeight = FontWeight.Bold, fontSize = 13.sp)
        for (i in 0 until fighters.length()) {
            // Entries that are not objects are skipped, but i still advances, so row keys stay
            // equal to array positions.
            val f = fighters.optJSONObject(i) ?: continue
            val uid = f.optInt("user_id")
            val username = str(f, "username")
            // Keying by fight id and index ties each row's composition to its position within this
            // fight.
            key(fightId, i) {
                Row(Modifier.fillMaxWidth().padding(top = 8.dp),
                    verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("[${str(f, "class_code")}]", color = WinTheme.textDim, fontSize = 11.sp)
                    NoRippleBox(onClick = { stack.push(Win.UserInfo(username)) }) {
                        Text(username, color = WinTheme.accentC, fontWeight = FontWeight.Bold, fontSize = 12.sp)
                    }
                    if (str(f, "clan").isNotBlank()) Text("[${str(f, "clan")}]", color = WinTheme.clanTag, fontSize = 10.sp)
                    // The effects button needs a positive user_id. A missing id reads as 0 and
                    // hides the button.
                    if (uid > 0) NoRippleBox(onClick = { stack.push(Win.Effects(username)) }) {
                        Text("🔮", fontSize = 13.sp)
                    }
                    Spacer(Modifier.width(4.dp))
                    Text("lvl ${f.optInt("level")}", color = WinTheme.levelC, fontSize = 11.sp)
                    // The weighted spacer pushes the HP pair to the right edge of the row.
                    Spacer(Modifier.weight(1f))
                    // Shows starting and ending HP, for example 120→45. Missing values print as 0.
                    Text("${f.optInt("hp_start")}→${f.optInt("hp_end")}", color = WinTheme.hpGreen, fontSize = 11.sp)
                }
            }
        }
        // An empty team gets a single dash line instead of fighter rows.
        if (fighters.length() == 0) {
            Text("—", color = WinTheme.textDim, fontSize = 11.sp)
        }
    }
}

/** Colours of the effects window. */
private object C {
    val dim = LD.dim
    val hp = LD.hp
    val goldLight = WinTheme.goldLight
    val text = LD.text
}
