/*
 * Loads one fight's details from the fights API and shows a header card plus one card per team
 * listing its fighters. FightInfoScreen owns the fetch state for the current info. It reruns the
 * request whenever tick changes, which the scaffold's refresh action and the loading placeholder's
 * retry both increment. Team arrays from the response go to FightTeamCard, where tapping a name or
 * effects icon pushes a new window onto the shared WinStack.
 */
package ru.bradatro.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONArray
import org.json.JSONObject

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
            item { FightTeamCard("Команда 1", team1, winner == 1, stack, info.fightId) }
            item { FightTeamCard("Команда 2", team2, winner == 2, stack, info.fightId) }
        }
    }
}

@Composable
private fun FightTeamCard(title: String, fighters: JSONArray, isWinner: Boolean, stack: WinStack, fightId: Int) {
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
                    if (uid > 0) NoRippleBox(onClick = { stack.push(Win.UserEffects(uid, username)) }) {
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
            Text(fighters.length().let { "—" }, color = WinTheme.textDim, fontSize = 11.sp)
        }
    }
}
