/*
 * Renders the clan screen inside a column. It shows a load or retry state until data arrives, then
 * an empty notice if the player has no clan. Otherwise it shows a header card followed by four
 * tabs. The tab choice, news draft, edit flag and leave confirmation all live in caller-owned
 * state. Member rows come from data, while the header and the other tabs read the clan object.
 */
package ru.bradatro.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import org.json.JSONArray
import org.json.JSONObject

@Composable
fun ColumnScope.ClanScreenContent(
    data: JSONObject?,
    tick: MutableIntState,
    clan: JSONObject?,
    stack: WinStack,
    err: MutableState<String?>,
    confirmLeave: MutableState<Boolean>,
    tab: MutableState<String>,
    newsDraft: MutableState<String>,
    editNews: MutableState<Boolean>,
) {
    val d = data
    if (d == null) {
        // The retry callback only increments tick, so any reload depends on whatever reads that
        // counter.
        WinCenterLoad(err.value) { tick.intValue++ }
        return
    }
    val c = clan
    // A missing in_clan key reads as false through optBoolean, and a null clan also counts as no
    // clan.
    if (!d.optBoolean("in_clan") || c == null) {
        WinEmpty("🛡", "Вы не состоите в клане", "Вступите в клан или создайте собственный в игровом мире")
        return
    }
    val isMine = d.optBoolean("is_mine")
    val isLeader = d.optBoolean("is_leader")
    // A missing members array becomes empty, so the tab label shows "Состав (0)" and the list
    // renders no rows.
    val members = d.optJSONArray("members") ?: JSONArray()
    val part = parseMPart(c.optJSONObject("money"))

    Box(Modifier.padding(horizontal = 12.dp, vertical = 4.dp)) {
        WinCard {
            ClanCardContent(c, isMine, isLeader, stack, part, confirmLeave)
        }
    }
    // These tab ids must match the when branches below, or a tab will show no body.
    WinTabs(
        listOf(MTab("members", "Состав (${members.length()})"), MTab("news", "Новости"), MTab("law", "Устав"), MTab("descr", "О клане")),
        tab.value,
        { tab.value = it },
    )
    // An unknown tab value falls to the else branch and leaves the area below the tabs blank.
    when (tab.value) {
        "members" -> {
            // weight(1f) makes the list fill the height left under the header and tabs.
            LazyColumn(Modifier.weight(1f).fillMaxWidth(), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                items(members.length()) { i ->
                    ClanMemberItem(members, stack, i)
                }
            }
        }
        "news" -> {
            // rememberScrollState sits inside each branch, so switching tabs drops that branch's
            // scroll position.
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                WinCard { ClanNewsCard(c, isLeader, newsDraft, editNews) }
            }
        }
        "law" -> {
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(12.dp)) {
                WinCard { ClanLawCard(c) }
            }
        }
        "descr" -> {
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(12.dp)) {
                WinCard { ClanDescrCard(c) }
            }
        }
        else -> {}
    }
}
