/*
 * Lists one team's fighters inside a card column. A header shows the title, plus a victory chip
 * for the winner, followed by one clickable row per participant JSON object with nick, level, HP,
 * damage and kills. Tapping a row pushes a bot or user info screen onto the shared WinStack,
 * chosen by the row's bot flag and ids.
 */
package ru.bradatro.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONArray

@Composable
private fun ColumnScope.FightTeamCardContent(
    arr: JSONArray,
    stack: WinStack,
    fightId: Int,
    winner: Boolean,
    title: String,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            title, color = if (winner) WinTheme.goldTitle else LD.text, fontSize = 14.sp,
            fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f),
        )
        if (winner) WinChip("Победа", on = true)
    }
    Spacer(Modifier.height(6.dp))
    if (arr.length() == 0) {
        Text("Нет участников", color = LD.dim, fontSize = 12.sp)
    } else {
        for (i in 0 until arr.length()) {
            // Entries that are not JSON objects are skipped, and the loop carries on with the next
            // index.
            val p = arr.optJSONObject(i) ?: continue
            val dead = p.optBoolean("dead")
            val isNpc = p.optBoolean("bot")
            val nick = p.str("nick")
            val uid = p.optInt("user_id")
            val artikulId = p.optInt("bot_artikul_id")
            // The click lambda is remembered per row and keyed on every value it reads, so it is
            // rebuilt only when one of them changes.
            val onClick = remember(isNpc, artikulId, stack, fightId, uid, nick) {
                {
                    // A bot needs a positive bot_artikul_id, and a player needs a positive user_id
                    // or a non-blank nick; otherwise the tap does nothing. For example, a bot with
                    // artikul 0 is not navigable.
                    if (isNpc && artikulId > 0) {
                        stack.push(Win.BotInfo(artikulId = artikulId, fightId = fightId))
                    } else if (!isNpc && (uid > 0 || nick.isNotBlank())) {
                        stack.push(Win.UserInfo(nick, uid))
                    }
                }
            }
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)
                    .padding(vertical = 5.dp),
            ) {
                // Dead fighters are always dimmed, even when they are bots, and only living bots
                // get the amber colour.
                Text(
                    (if (dead) "☠ " else "• ") + nick + " [" + p.optInt("level") + "]",
                    color = if (dead) LD.dim else if (isNpc) WinTheme.warnAmber else LD.text,
                    fontSize = 13.sp, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f),
                )
                val hpMax = p.optInt("hp_max")
                // HP appears only when hp_max is positive, so a missing key hides it too, because
                // optInt returns 0.
                if (hpMax > 0) {
                    Text("${p.optInt("hp")}/$hpMax", color = LD.hp, fontSize = 11.sp,
                        fontWeight = FontWeight.Bold, modifier = Modifier.padding(end = 8.dp))
                }
                // "damage" wins when positive, otherwise the "dmg" key is used
                val dmg = p.optInt("damage").takeIf { it > 0 } ?: p.optInt("dmg")
                // Damage and kills are each shown only when positive, so zero or missing values
                // leave no text.
                if (dmg > 0) Text("⚔ $dmg", color = LD.gold, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                val kills = p.optInt("kills")
                if (kills > 0) Text("  ☠$kills", color = WinTheme.danger, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
