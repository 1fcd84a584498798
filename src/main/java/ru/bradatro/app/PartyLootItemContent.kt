/*
 * Renders one entry of a party's loot list as a card inside a lazy list, reading its fields from
 * the JSON object at the given index. The class holds the screen's shared Compose states and
 * writes to them rather than keeping its own. The give button only fills giveFor, giveCnt and
 * selectedMember for other code to act on. The outlined button launches DeleteLootItem in the
 * supplied scope, passing the busy, data, err, notice and giveFor states.
 */
package ru.bradatro.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

internal class PartyLootItemContent(
    private val items: JSONArray,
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
    /**
     * Content is an extension on LazyItemScope, so it can only be called from inside a lazy list
     * item block.
     */
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // An index past the end or a non-object entry yields null, so nothing is drawn for that
        // slot.
        val item = items.optJSONObject(index) ?: return@Content
        val id = item.optInt("id")
        // The count defaults to 1 when missing, and the suffix shows only when n exceeds 1: level
        // 5 with n=3 reads "ур. 5 · ×3".
        val n = item.optInt("n", 1)
        WinCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                WinIcon(item.optString("img"), size = 48.dp)
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text(
                        item.optString("title"),
                        color = WinTheme.goldLight,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        "ур. " + item.optInt("level") + (if (n > 1) " · ×$n" else ""),
                        color = LD.dim, fontSize = 12.sp
                    )
                }
            }
            Row(
                Modifier.padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                GoldButton(
                    "Передать",
                    {
                        giveFor.value = item
                        // The count restarts at 1 each time an item is chosen.
                        giveCnt.intValue = 1
                        // Preselects the first member's id; an empty members array gives 0.
                        selectedMember.intValue = members.optJSONObject(0)?.optInt("id") ?: 0
                    },
                    Modifier.weight(1f),
                    enabled = true
                )
                // The click starts a coroutine in scope with this item's id captured, instead of
                // running DeleteLootItem inline.
                WinOutlined(
                    "Выбросить",
                    { scope.launch { DeleteLootItem(id, busy, data, err, notice, giveFor)() } },
                    Modifier.weight(1f), danger = true, height = 42.dp
                )
            }
        }
    }
}
