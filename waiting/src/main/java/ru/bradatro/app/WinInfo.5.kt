/*
 * Shows one creature's details, fetched as JSON from the bot_info endpoint using the window's bot,
 * item and fight ids, inside a WinScaffold with back, close and refresh actions. BotInfoScreen
 * owns the load state and a tick counter; incrementing tick from refresh or retry reruns the
 * request. Once data arrives, CardBody draws the header card with level, strength, HP and MP.
 * ArtifactBody draws one card per entry of the "effects" array, and tapping a card pushes an
 * Artifact window onto the shared WinStack.
 */
package ru.bradatro.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONArray
import org.json.JSONObject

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
private fun ArtifactBody(arg: JSONObject) {
    // A missing "opt" falls back to an empty object, so every optInt below returns 0 and its pill
    // is hidden.
    val opt = arg.optJSONObject("opt") ?: JSONObject()
    Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
        ArtifactPrew(id = arg.optInt("id"), si = arg.optInt("si"), art = arg.str("artik"), artikul = arg.optInt("artikul_id"), slu = arg.str("slu"))
        Text(arg.str("name").orEmpty(), color = WinText, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Only positive values get a pill: for example, uron 0 or a missing field shows
            // nothing, and uron 12 shows "урон 12".
            opt.optInt("uron").takeIf { it > 0 }?.let { StatPill("урон", it) }
            opt.optInt("kol_vo_der").takeIf { it > 0 }?.let { StatPill("удары", it) }
        }
        arg.str("box_nick_raw")?.takeIf { it.isNotBlank() }?.let {
            Text("Владелец: ${htmlToSpan(it).text}", color = WinMuted, fontSize = 13.sp)
        }
        arg.str("set_html_raw")?.takeIf { it.isNotBlank() }?.let {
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
