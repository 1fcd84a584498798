/*
 * Renders one row of a player rating list from a JSON array: the entry at index i shows its place,
 * an online dot, the nick with level, and the rating. Tapping the row pushes a user-info window
 * onto the shared WinStack. The class holds the array and the stack so that a lazy list can call
 * one instance once per index.
 */
package ru.bradatro.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.json.JSONArray

class RatingPlayerItem(private val players: JSONArray, private val stack: WinStack) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // optJSONObject returns null for an out-of-range index or a non-object entry, so such rows
        // render nothing.
        val p = players.optJSONObject(i) ?: return
        // A missing place reads as 0, which falls through to the else colour below.
        val place = p.optInt("place")
        val nick = str(p, "nick")
        // Places 1 to 3 get their own medal colours; every other place, including 0, uses LD.dim.
        val medalColor = when (place) {
            1 -> Color(0xFFFFD700)
            2 -> Color(0xFFD8DEE6)
            3 -> Color(0xFFCD8545)
            else -> LD.dim
        }
        // The click captures the nick and id read at composition; a missing id becomes 0.
        WinCard(onClick = { stack.push(Win.UserInfo(nick, p.optInt("id"))) }) {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "#$place",
                    modifier = Modifier.width(42.dp),
                    color = medalColor,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold
                )
                // The 8 dp circle is green only when "online" is true; a missing or false value
                // gives LD.dim.
                Box(
                    modifier = Modifier
                        .size(8.dp)
                        .clip(CircleShape)
                        .background(if (p.optBoolean("online")) WinTheme.okGreen else LD.dim)
                )
                Spacer(modifier = Modifier.width(8.dp))
                // weight(1f) gives the name all remaining width, so the rating stays at the row's
                // end.
                Text(
                    "${nick} [${p.optInt("level")}]",
                    modifier = Modifier.weight(1f),
                    color = WinTheme.goldLight,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    str(p, "rating"),
                    color = LD.gold,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Serif
                )
            }
        }
    }
}
