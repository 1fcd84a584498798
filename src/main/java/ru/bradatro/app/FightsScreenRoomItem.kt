/*
 * Renders the fights-screen lobby list as cards in a lazy list. Each card shows the lobby number,
 * title, fill count and creator. Pressing Join writes into two shared int states, the chosen trend
 * and the room to join, rather than calling anything directly.
 */
package ru.bradatro.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONArray
import org.json.JSONObject

// One card per lobby; indices whose entry is not an object are skipped.
internal fun LazyListScope.fightsRoomItems(
    rooms: JSONArray,
    signupsOpen: Boolean,
    levelOk: Boolean,
    trends: JSONArray,
    arenaTrend: MutableIntState,
    joinRoomId: MutableIntState,
) {
    items(rooms.length()) { i ->
        val room = rooms.optJSONObject(i) ?: return@items
        FightsRoomRow(room, levelOk, signupsOpen, trends, arenaTrend, joinRoomId)
    }
}

@Composable
private fun FightsRoomRow(
    room: JSONObject,
    levelOk: Boolean,
    signupsOpen: Boolean,
    trends: JSONArray,
    arenaTrend: MutableIntState,
    joinRoomId: MutableIntState,
) {
    // optInt returns 0 when "id" is absent, so such a lobby would set joinRoomId to 0.
    val rid = room.optInt("id")
    val full = room.optBoolean("full")
    WinCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(
                    "Лобби #$rid · ${room.str("el_title")}",
                    color = WinTheme.goldLight,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                )
                val creator = room.str("creator_nick")
                Text(
                    "Игроков: ${room.optInt("filled")}/${room.optInt("slots")}" +
                        if (creator.isNotBlank()) " · Создал: $creator" else "",
                    color = LD.dim, fontSize = 12.sp,
                )
            }
            // Full takes precedence over signups. When the lobby is not full but signups are
            // closed or the level check fails, the card shows no action at all.
            if (full) {
                WinChip("Полное")
            } else if (signupsOpen && levelOk) {
                WinOutlined("Войти", {
                    // Default to the first trend when none has been picked yet
                    if (arenaTrend.intValue == 0 && trends.length() > 0) {
                        // If the first trend entry is not an object or lacks "id", the value stays
                        // 0.
                        arenaTrend.intValue = trends.optJSONObject(0)?.optInt("id") ?: 0
                    }
                    // Joining happens only by writing the room id into the shared state. Nothing
                    // else is invoked here.
                    joinRoomId.intValue = rid
                }, height = 36.dp)
            }
        }
    }
}
