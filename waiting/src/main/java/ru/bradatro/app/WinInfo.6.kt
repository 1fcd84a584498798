/*
 * Loads a player's effects, injuries and punishments as JSON and shows them in a three-tab window.
 * All state is keyed to the window value `w`. Bumping the `reload` counter re-runs the fetch in
 * `LaunchedEffect`. Until the first successful response, only a loading or error placeholder is
 * drawn. After that, the selected tab decides which array feeds the `LazyColumn`.
 */
package ru.bradatro.app

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONArray
import org.json.JSONObject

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
                        ?.let { WinText(it, "#7fd0e8", size = 11.sp) }
                    // `optBoolean` defaults to false, so an entry without `removable` also shows
                    // this warning.
                    if (!j.optBoolean("removable"))
                        WinText("Не снимается быстро или лечится за уровни", C.hp, size = 11.sp)
                }
                "punishments" -> if (pun.length() == 0) item { WinText("Проклятий нет ✓", C.dim) }
                else items(pun.length()) { i ->
                    val p = pun.optJSONObject(i) ?: return@items
                    WinText(winItemName(p.str("name"), p.optString("life_path")), C.ac2, bold = true, size = 13.sp)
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
