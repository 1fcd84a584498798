/*
 * Draws the body of a sheet for handing a party loot item to another party member. The item comes
 * from giveFor, and nothing is drawn while it is null. The user picks a count with a stepper,
 * shown only when the item's n exceeds 1, and taps a member in a scrollable list. The button then
 * launches partyLootAct on the given scope with a give request built from those choices. busy,
 * data, err, notice and giveFor are passed to partyLootAct unchanged, and busy is also passed to
 * the button.
 */
package ru.bradatro.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no state of its own: the chosen item, count and member all live in MutableState objects
 * passed in by the caller, so they survive recomposition and are shared with it.
 */
internal class PartyLootSheetContent(
    private val members: JSONArray,
    private val scope: CoroutineScope,
    private val giveFor: MutableState<JSONObject?>,
    private val giveCnt: MutableIntState,
    private val selectedMember: MutableIntState,
    private val busy: MutableState<Boolean>,
    private val data: MutableState<JSONObject?>,
    private val err: MutableState<String?>,
    private val notice: MutableState<String?>
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        val gf by giveFor
        // Returning early leaves the sheet empty until an item is set.
        val item = gf ?: return
        Text("Кому передать?", color = LD.gold, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text(
            item.optString("title"),
            color = LD.text,
            fontSize = 14.sp,
            modifier = Modifier.padding(vertical = 6.dp)
        )
        // n defaults to 1 when absent, so a single item skips the stepper and giveCnt keeps its
        // existing value. With n = 3 the stepper runs from 1 to 3.
        if (item.optInt("n", 1) > 1) {
            Text("Количество", color = LD.dim, fontSize = 12.sp)
            WinStepper(
                value = giveCnt.intValue,
                min = 1,
                max = item.optInt("n", 1),
                onChange = { v -> giveCnt.intValue = v })
            Spacer(Modifier.height(8.dp))
        }
        LazyColumn(modifier = Modifier.heightIn(max = 220.dp)) {
            items(members.length()) { i ->
                val m = members.optJSONObject(i) ?: return@items
                // optInt returns 0 when id is missing, so such members share id 0 and are
                // highlighted together.
                val id = m.optInt("id")
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 6.dp)
                        .clickable { selectedMember.intValue = id },
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    WinChip(
                        "${m.optString("nick")} [${m.optInt("level")}]",
                        on = selectedMember.intValue == id
                    )
                }
            }
        }
        Spacer(Modifier.height(10.dp))
        GoldButton(
            "Передать",
            onClick = {
                scope.launch {
                    partyLootAct(
                        busy,
                        data,
                        err,
                        notice,
                        giveFor,
                        "action=give&item_id=${item.optInt("id")}&user_id=${selectedMember.intValue}&cnt=${giveCnt.intValue}"
                    )
                }
            },
            modifier = Modifier.fillMaxWidth(),
            busy.value
        )
    }
}
