/*
 * Renders the body of one backpack item card from its JSON fields: an icon, the title with a
 * durability bar and expiry text beneath it, and at most one action control on the right. The
 * control is chosen from the item's flags. Its click handlers come from PutOnItemAction or
 * UseItemAction, which receive the shared state holders passed in here, so the card itself keeps no
 * state.
 */
package ru.bradatro.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Card body for one backpack item: icon, title, durability/expiry row and the action button.
@Composable
internal fun ColumnScope.BagItemCardContent(
    item: JSONObject, isPocketItem: Boolean,
    scope: CoroutineScope, external: MutableState<Boolean>, groupId: MutableIntState,
    stack: WinStack, qCol: Color,
    confirmAct: MutableState<Triple<String, Int, String>?>,
    targetPocketSlot: MutableState<Int?>,
    busy: MutableState<Boolean>, notice: MutableState<String?>, err: MutableState<String?>,
    sheetItem: MutableState<JSONObject?>, data: MutableState<JSONObject?>
) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The count falls back to 1 when "cnt" is absent.
                    WinIcon(str(item, "img"), str(item, "color"), 46.dp, item.optInt("cnt", 1))
                    Spacer(Modifier.width(9.dp))
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                        // A blank title is replaced by a label built from artikul_id, which reads
                        // 0 when that key is missing.
                        Text(str(item, "title").ifBlank { "Предмет #" + item.optInt("artikul_id") }, color = qCol, fontSize = 13.5.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                            // optInt yields 0 for a missing dur_max, so the bar is drawn only for
                            // items with a positive maximum.
                            val dm = item.optInt("dur_max")
                            if (dm > 0) WinDurBar(item.optInt("dur"), dm)
                            val exp = str(item, "expire")
                            // An empty or whitespace-only expiry string hides the timer text.
                            if (exp.isNotBlank()) Text("⏱ $exp", color = WinTheme.warnAmber, fontSize = 10.sp)
                        }
                    }
                    // can_puton is checked first, so an item that also has can_use shows only the
                    // put-on button, labelled for a pocket or for wearing.
                    if (item.optBoolean("can_puton")) {
                        WinOutlined(
                            if (isPocketItem) "В карман" else "Надеть",
                            PutOnItemAction(item, isPocketItem, confirmAct, targetPocketSlot, scope, busy, notice, err, sheetItem, external, groupId, stack, data),
                            height = 34.dp
                        )
                    } else if (item.optBoolean("can_use")) {
                        WinOutlined("Исп.", UseItemAction(item, scope, busy, notice, err, sheetItem, external, groupId, stack, data, targetPocketSlot), height = 34.dp)
                    } else {
                        // Items that can be neither put on nor used get only a static chevron with
                        // no click handler.
                        Text("›", color = LD.gold, fontSize = 20.sp, modifier = Modifier.padding(start = 6.dp))
                    }
                }
}
