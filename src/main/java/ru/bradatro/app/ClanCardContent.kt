/*
 * Draws the header row of a clan card from a clan JSONObject: an optional icon, then a column with
 * the title, the leader link and, for the viewer's own clan, the treasury. A non-leader member
 * also gets a leave button, which only sets the shared confirmLeave flag.
 */
package ru.bradatro.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

@Composable
fun ColumnScope.ClanCardContent(clan: JSONObject, isMine: Boolean, isLeader: Boolean, stack: WinStack, treasury: MPart?, confirmLeave: MutableState<Boolean>) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        // The icon and its 10dp spacer are drawn together, so a blank img leaves the title flush
        // with the row's start.
        val img = str(clan, "img"); if (img.isNotBlank()) { WinIcon(img, "#E0B45A", 50.dp); Spacer(Modifier.width(10.dp)) }
        // weight(1f) lets the text column fill the free width, which pushes the leave button to
        // the row's end.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(str(clan, "title"), color = WinTheme.goldTitle, fontSize = 17.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Serif)
            val leader = str(clan, "leader")
            // Tapping the leader's name pushes a UserInfo window for that name onto the shared
            // stack.
            if (leader.isNotBlank()) Text("Глава: $leader", color = LD.ice, fontSize = 12.sp,
                modifier = Modifier.clickable { stack.push(Win.UserInfo(leader)) })
            if (isMine && treasury != null) Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start, modifier = Modifier.padding(top = 3.dp)) {
                Text("Казна: ", color = LD.dim, fontSize = 12.sp); WinMoney(treasury, 12.sp)
            }
        }
        // A leader never sees this button.
        if (isMine && !isLeader) WinOutlined("Выйти", { confirmLeave.value = true }, enabled = true, height = 34.dp)
    }
}
