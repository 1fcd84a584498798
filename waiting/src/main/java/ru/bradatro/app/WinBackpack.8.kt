/*
 * Shows a character window with five tabs (skills, achievements, pets, combos and a profile form),
 * all filled from one JSON endpoint. A LaunchedEffect fetches `hero.php` whenever the tab, the
 * achievement group or the refresh counter changes, and stores an `ok` response in `data`. The
 * body renders only when `data` belongs to the selected tab; otherwise it shows a loader. The
 * profile tab edits three string states seeded from the response and saves them through `runPost`
 * after a confirmation dialog. `busy`, `err` and `notice` are shared with `WinScaffold`, which
 * shows them.
 */
package ru.bradatro.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONObject

// Экран персонажа: вкладки навыков, достижений, питомцев, комбо и анкеты.
@Composable
fun HeroScreen(
    w: Win.Hero, stack: WinStack, game: GameWeb, onBack: () -> Unit, onClose: () -> Unit
) {
    // Keyed on `w`, so opening a different `Win.Hero` resets the tab to its `initialTab`; the
    // other states below have no key and keep their values when `w` changes.
    var mode by remember(w) { mutableStateOf(w.initialTab) }
    // Group id sent with achievement requests; 0 is the starting group, and chips compare their
    // parsed id against it to decide which one is highlighted.
    var achGroup by remember { mutableIntStateOf(0) }
    // Holds the last `ok` response, whatever tab it was for; a failed request leaves it unchanged,
    // which is why rendering also checks its `mode` field.
    var data by remember { mutableStateOf<JSONObject?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    var notice by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    // Refresh counter: the scaffold's refresh action and the loader's retry increment it, which
    // restarts the effect even when `mode` and `achGroup` are unchanged.
    var tick by remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    // Profile form fields are overwritten whenever any successful response carries a `profile`
    // object, so a reload replaces text the user has typed but not saved.
    var pName by remember { mutableStateOf("") }
    var pCity by remember { mutableStateOf("") }
    var pAbout by remember { mutableStateOf("") }

    // A change to any key cancels the running effect coroutine and starts a new one, so only the
    // latest tab or group request keeps running.
    LaunchedEffect(mode, achGroup, tick) {
        // Clears the previous error first, so an old message does not stay on screen while the new
        // request loads.
        err = null
        // Builds the query, e.g. mode "achievement" with `achGroup` 3 gives
        // `/api/m/hero.php?mode=achievement&group_id=3`, while mode "pets" gives just
        // `?mode=pets`.
        val url = "/api/m/hero.php?mode=$mode" +
                if (mode == "achievement") "&group_id=$achGroup" else ""
        runCatching { Net.getJson(url) }
            .onSuccess { o ->
                if (o.optBoolean("ok")) {
                    // An `ok` response replaces `data` even if it carries an error text; the next
                    // line still shows that text as `err`, or clears `err` when `jsonErr()`
                    // returns null.
                    data = o
                    err = o.jsonErr()
                    o.optJSONObject("profile")?.let { p ->
                        pName = p.str("name")
                        pCity = p.str("city")
                        pAbout = p.str("about")
                    }
                } else err = o.jsonErr() ?: "Ошибка"
            }
            .onFailure { e -> err = e.message ?: "Ошибка сети" }
    }

    // A local copy of the delegated state lets the null checks below smart-cast `d`.
    val d = data
    // The balance is parsed again only when a new response object arrives, not on every
    // recomposition.
    val balance = remember(d) { parseMParts(d?.optJSONArray("balance")) }

    // The refresh lambda bumps `tick`. The error goes to the scaffold only once some data exists;
    // before that, `WinCenterLoad` shows it next to its retry.
    WinScaffold("Персонаж", null, stack.canBack, onBack, onClose, { tick++ }, busy, balance,
        if (d != null) err else null, { err = null }, notice, { notice = null }) {
        // Tab ids are sent as the `mode` query value and compared with the response's `mode`
        // field, so they must match the server's mode names exactly.
        val tabs = listOf(MTab("skills", "Навыки"), MTab("achievement", "Достижения"),
            MTab("pets", "Питомцы"), MTab("combo", "Комбо"), MTab("profile", "Анкета"))
        WinTabs(tabs, mode, { mode = it })
        // Пока данные не пришли для текущей вкладки — показываем загрузку.
        if (d == null || d.str("mode") != mode) {
            WinCenterLoad(err, { tick++ })
            return@WinScaffold
        }
        when (mode) {
            "skills" -> {
                // Missing arrays fall back to empty ones, so the length checks below return 0
                // instead of failing on null.
                val groups = d.optJSONArray("groups") ?: org.json.JSONArray()
                val reps = d.optJSONArray("reputations") ?: org.json.JSONArray()
                LazyColumn(Modifier.weight(1f).fillMaxWidth(), contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    items(groups.length()) { i -> skillItem(groups, i) }
                    // The reputation block is added as one trailing list item, and only when the
                    // response has at least one reputation.
                    if (reps.length() > 0) item { reputationBlock(reps) }
                }
            }
            "achievement" -> {
                val groups = d.optJSONArray("groups") ?: org.json.JSONArray()
                val achs = d.optJSONArray("achievements") ?: org.json.JSONArray()
                Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    // `optInt` shows 0 when a total is absent.
                    Text("Очки достижений: ${d.optInt("total_weight")}", color = WinTheme.goldLight,
                        fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    Text("Получено: ${d.optInt("total_done")}", color = LD.dim, fontSize = 12.sp)
                }
                // Группы достижений; нажатие выбирает группу.
                if (groups.length() > 0) {
                    LazyRow(Modifier.fillMaxWidth().padding(vertical = 2.dp),
                        contentPadding = PaddingValues(horizontal = 12.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        items(groups.length()) { i ->
                            val g = groups.optJSONObject(i) ?: return@items
                            // Group ids arrive as strings and are parsed; a non-numeric id never
                            // equals `achGroup`, so that chip is never highlighted.
                            val active = g.str("id")?.toIntOrNull() == achGroup
                            Box(Modifier.clip(RoundedCornerShape(8.dp)).background(
                                    if (active) WinTheme.gold else Color(0x0AFFFFFF))
                                .border(1.dp, if (active) WinTheme.gold else WinTheme.gold.copy(alpha = 0.22f),
                                    RoundedCornerShape(8.dp))
                                .clickable { achGroup = g.str("id")?.toIntOrNull() ?: 0 }
                                .padding(horizontal = 12.dp, vertical = 7.dp)) {
                                Text("${g.str("icon") ?: ""} ${g.str("name")}", fontSize = 11.sp, maxLines = 1,
                                    color = if (active) Color(0xFF1a1004) else LD.text,
                                    fontWeight = if (active) FontWeight.Bold else FontWeight.Normal)
                            }
                        }
                    }
                }
                LazyColumn(Modifier.weight(1f).fillMaxWidth(), contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (achs.length() == 0) {
                        item { WinEmpty("🏆", "Достижений пока нет", null) }
                    } else items(achs.length()) { i ->
                        val a = achs.optJSONObject(i) ?: return@items
                        // `get == 1` marks an earned achievement. It selects the star prefix, the
                        // text colour, "Очков" versus "Цена", and a trailing check mark instead of
                        // the price.
                        val got = a.optInt("get") == 1
                        WinCard {
                            Row(verticalAlignment = Alignment.CenterVertically,
                                modifier = Modifier.padding(10.dp)) {
                                CachedImage(a.str("pic"), null, 38, 6)
                                Column(Modifier.weight(1f).padding(horizontal = 10.dp)) {
                                    Text((if (got) "★ " else "") + (a.str("name") ?: ""),
                                        color = if (got) LD.text else LD.dim, fontSize = 12.5.sp,
                                        fontWeight = FontWeight.SemiBold)
                                    // The description line is added only when `about` is present
                                    // and not empty.
                                    a.str("about")?.takeIf { it.isNotEmpty() }?.let {
                                        Text(it, color = LD.dim, fontSize = 10.5.sp) }
                                    // A missing `ball` value is shown as a dash.
                                    Text((if (got) "Очков: " else "Цена: ") +
                                            (a.str("ball") ?: "—"), color = LD.gold,
                                        fontSize = 10.5.sp)
                                }
                                if (got) Text("✓", color = LD.ok, fontWeight = FontWeight.Bold)
                                else Text("${a.optInt("price")}★", color = LD.gold,
                                    fontSize = 10.sp)
                            }
                        }
                    }
                }
            }
            "pets" -> {
                val pets = d.optJSONArray("pets") ?: org.json.JSONArray()
                // With no pets, the empty-state message with its hint takes the place of the list.
                if (pets.length() == 0) WinEmpty("🐾", "Питомцев нет",
                    "Вы можете приобрести питомца в игровых магазинах или получить за задания")
                else LazyColumn(Modifier.weight(1f).fillMaxWidth(), contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    items(pets.length()) { i ->
                        val p = pets.optJSONObject(i) ?: return@items
                        // The condition defaults to an empty string, so the labelled line always
                        // renders and the extra line below appears only for a non-empty value.
                        val cond = p.str("condition") ?: ""
                        WinCard {
                            Row(verticalAlignment = Alignment.CenterVertically,
                                modifier = Modifier.padding(10.dp)) {
                                CachedImage(p.str("pic"), null, 44, 6)
                                Column(Modifier.weight(1f).padding(horizontal = 8.dp)) {
                                    Text(p.str("origin") ?: "", color = LD.dim, fontSize = 10.5.sp,
                                        modifier = Modifier.padding(bottom = 1.dp))
                                    // `protect == 1` adds the protected badge above the name.
                                    if (p.optInt("protect") == 1) {
                                        Text("🛡 Защищённый", color = LD.ok, fontSize = 10.sp)
                                    }
                                    Text(p.str("name") ?: "", color = LD.text, fontSize = 13.sp,
                                        fontWeight = FontWeight.Bold,
                                        textDecoration = if (p.optInt("immune") == 1) TextDecoration.LineThrough
                                        else null)
                                    Text(p.str("add_date") ?: "", color = LD.dim, fontSize = 10.5.sp,
                                        modifier = Modifier.padding(top = 2.dp))
                                    Text("Состояние: $cond", color = LD.gold, fontSize = 10.5.sp)
                                    cond.takeIf { it.isNotEmpty() }?.let {
                                        Text(it, color = LD.text, fontSize = 10.sp)
                                    }
                                    // The remaining-time line appears only when `ostatok` is
                                    // present and not empty.
                                    p.str("ostatok")?.takeIf { it.isNotEmpty() }?.let {
                                        Text("Остаток: $it", color = LD.dim, fontSize = 10.sp)
                                    }
                                }
                            }
                        }
                    }
                }
            }
            "combo" -> {
                val combos = d.optJSONArray("combos") ?: org.json.JSONArray()
                // With no combos learned, the empty-state message takes the place of the list.
                if (combos.length() == 0) WinEmpty("⚡", "Комбо-удары не изучены")
                else LazyColumn(Modifier.weight(1f).fillMaxWidth(), contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(combos.length()) { i ->
                        val c = combos.optJSONObject(i) ?: return@items
                        // `active == 1` selects the filled star, the "активен" badge and the
                        // ticked checkbox glyph; otherwise the outline star and the unticked glyph
                        // are shown.
                        val active = c.optInt("active") == 1
                        WinCard {
                            Row(Modifier.fillMaxWidth().padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                                Text(if (active) "★" else "☆", color = if (active) LD.gold else LD.dim,
                                    fontSize = 16.sp)
                                Column(Modifier.weight(1f).padding(horizontal = 10.dp)) {
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        // The two halves `a` and `b` of the combo are joined with
                                        // a plus sign as the title.
                                        Text("${c.str("a")} + ${c.str("b")}", color = LD.text,
                                            fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                                        if (active) {
                                            Spacer(Modifier.width(8.dp))
                                            Box(Modifier.clip(RoundedCornerShape(8.dp))
                                                .background(Color(0x0AFFFFFF))
                                                .border(1.dp, Color(0x30FFFFFF), RoundedCornerShape(8.dp))
                                                .padding(horizontal = 8.dp, vertical = 1.dp)) {
                                                Text("✓ активен", color = LD.dim, fontSize = 9.5.sp)
                                            }
                                        }
                                    }
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        Text("Активация: ", color = LD.dim, fontSize = 10.5.sp)
                                        Text(if (active) "☑" else "☐  (нажмите)",
                                            color = if (active) LD.gold else LD.dim,
                                            fontSize = 10.5.sp)
                                    }
                                    // The time and level share one dim line; `optInt` gives level
                                    // 0 when it is absent.
                                    Text("${c.str("time")} · уровень ${c.optInt("level")}", color = LD.dim,
                                        fontSize = 10.5.sp)
                                }
                            }
                        }
                    }
                }
            }
            "profile" -> Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)) {
                WinCard {
                    // Сохранение анкеты — после подтверждения.
                    var confirm by remember { mutableStateOf<String?>(null) }
                    // Launches in the screen's coroutine scope. The request sends the three field
                    // values current at launch, and the callbacks drive the shared `busy`, `err`
                    // and `notice` states.
                    fun save() = scope.launch { runPost("save_profile", hashMapOf(
                        "name" to pName, "city" to pCity, "about" to pAbout),
                        { busy = it }, { err = it }, { n -> notice = n }) }
                    Column(Modifier.padding(10.dp)) {
                        Text("Анкета", color = LD.gold, fontWeight = FontWeight.Bold, fontSize = 13.sp)
                        Spacer(Modifier.height(8.dp))
                        WinLabel("ИМЯ")
                        WinInput(pName, { pName = it }, "Имя", single = true)
                        Spacer(Modifier.height(6.dp))
                        WinLabel("ГОРОД")
                        WinInput(pCity, { pCity = it }, "Город", single = true)
                        Spacer(Modifier.height(6.dp))
                        WinLabel("О СЕБЕ")
                        WinInput(pAbout, { pAbout = it }, "О себе", lines = 4)
                        Spacer(Modifier.height(8.dp))
                        // The button only opens the confirmation and is disabled while a request
                        // is running, so a second save cannot start meanwhile.
                        WinButton("Сохранить", enabled = !busy, onClick = { confirm = "save" })
                    }
                    // Confirming clears the dialog before launching the save; cancelling only
                    // clears it.
                    if (confirm != null) WinConfirmDialog("Сохранить анкету?",
                        "Обновятся имя, город и описание на вашей странице.", "Сохранить", "Нет",
                        { confirm = null; save() }, { confirm = null })
                }
            }
            else -> {}
        }
    }
}
