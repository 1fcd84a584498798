/*
 * Renders the form for creating an arena lobby: a row of elixirs and a row of builds, each built
 * from a JSON array, and a create button. The chosen ids live in the caller's arenaEl and
 * arenaTrend int states. ElixirChipItem and TrendChipItem receive these states along with each item's
 * index. The button reads both states and hands them, with the shared busy, error, notice, tab and
 * data states, to fightsScreenDoAct.
 */
package ru.bradatro.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray
import org.json.JSONObject

/** Sheet content for creating an arena lobby: pick an elixir and a build, then create the room. */
@Composable
internal fun ColumnScope.FightsSheetContent(elixirs: JSONArray, trends: JSONArray, scope: CoroutineScope, tab: MutableState<String>, onClose: () -> Unit, game: GameWeb, arenaEl: MutableIntState, arenaTrend: MutableIntState, showArenaCreate: MutableState<Boolean>, busy: MutableState<Boolean>, err: MutableState<String>, notice: MutableState<String>, data: MutableState<JSONObject?>) {
    Text("Создать лобби", color = WinTheme.goldTitle, fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Serif)
    Spacer(Modifier.height(4.dp))
    Text("Формат боя: 2 игрока → 1×1, 6 игроков → 3×3", color = LD.dim, fontSize = 12.sp)
    Spacer(Modifier.height(10.dp))
    Text("Эликсиры", color = LD.gold, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(6.dp))
    LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // The row has one item per array entry, addressed by its index, so an empty array renders
        // an empty row.
        items(elixirs.length()) { i -> with(ElixirChipItem(elixirs, arenaEl)) { invoke(i) } }
    }
    Spacer(Modifier.height(12.dp))
    Text("Выберите раскачку", color = LD.gold, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(6.dp))
    LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        items(trends.length()) { i -> with(TrendChipItem(trends, arenaTrend)) { invoke(i) } }
    }
    Spacer(Modifier.height(16.dp))
    // The button is disabled until both ids are positive, and it shows busy.value while a request
    // is in flight.
    WinOutlined("Создать лобби", {
        // This check repeats the enabled condition, so a click with either id at zero or below
        // sends nothing.
        if (arenaEl.intValue > 0 && arenaTrend.intValue > 0) {
            showArenaCreate.value = false
            // The ids are sent as decimal strings: for example, elixir 3 and trend 5 become el "3"
            // and trend "5".
            fightsScreenDoAct(scope, busy, err, notice, tab, data, onClose, game, mapOf(
                "action" to "create_room",
                "el" to arenaEl.intValue.toString(),
                "trend" to arenaTrend.intValue.toString()
            ))
        }
    }, Modifier.fillMaxWidth(), enabled = arenaEl.intValue > 0 && arenaTrend.intValue > 0, busy = busy.value)
}
