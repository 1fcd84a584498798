/*
 * Renders one party-finder entry from a JSON array as a card in a lazy list. The card shows a
 * presence dot, the nick and level (tapping it pushes that user's info window onto the shared
 * stack), a type chip, an optional note, a member count, and a button that passes the nick to
 * onPrv.
 */
package ru.bradatro.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONArray

class PartyFinderItem(
    private val items: JSONArray,
    private val stack: WinStack,
    private val onPrv: (String) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // optJSONObject returns null for an out-of-range index or a non-object entry, so the item
        // draws nothing instead of throwing.
        val p = items.optJSONObject(index) ?: return
        val nick = str(p, "nick")

        WinCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Online indicator dot
                Box(
                    Modifier.size(8.dp).clip(CircleShape)
                        .background(if (p.optBoolean("online")) WinTheme.okGreen
                        else LD.dim)
                )
                Spacer(Modifier.width(6.dp))
                // Absent fields fall back to opt defaults, so a missing level shows as [0];
                // weight(1f) lets this text fill the free width and keeps the chip at the right
                // edge.
                Text(
                    "$nick [${p.optInt("level")}]",
                    color = WinTheme.goldLight, fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f)
                        .clickable { stack.push(Win.UserInfo(nick)) },
                )
                WinChip(str(p, "type"), true)
            }
            val note = str(p, "note")
            // Blank or whitespace-only notes are skipped, so no empty padded line appears.
            if (note.isNotBlank()) {
                Text(
                    note, color = LD.text, fontSize = 13.sp,
                    modifier = Modifier.padding(top = 6.dp),
                )
            }
            Row(
                Modifier.padding(top = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Both counts default to 0 when absent: three members with no max reads as 3 / 0.
                Text(
                    "Участников: ${p.optInt("members")} / ${p.optInt("max")}",
                    color = LD.dim, fontSize = 12.sp,
                    modifier = Modifier.weight(1f),
                )
                // It uses the same nick as the title, so the message goes to the player this entry
                // lists.
                WinOutlined("Написать лидеру",
                    height = 34.dp, onClick = { onPrv(nick) })
            }
        }
    }
}
