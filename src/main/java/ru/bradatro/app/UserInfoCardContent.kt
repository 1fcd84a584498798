/*
 * Renders the body of a player profile card inside a caller's Column. It shows an avatar and name
 * header, a location or status line, an optional clan link, HP/MP bars and a horizontally
 * scrolling row of action buttons. Every value is read from the info and clan JSON through str and
 * optInt. The shared mutable states and the coroutine scope are passed unchanged to UserInfoFriendChip.
 * Navigation goes through pushes onto stack, and fightId and the clan id decide which parts
 * appear.
 */
package ru.bradatro.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

/**
 * Holds no state of its own: the MutableState fields belong to the caller and are shared with
 * UserInfoFriendChip, so changes made there show up on recomposition.
 */
class UserInfoCardContent(
    private val info: JSONObject,
    private val invisible: Boolean,
    private val online: Boolean,
    private val fightId: Int,
    private val clan: JSONObject?,
    private val isSelf: Boolean,
    private val nick: String,
    private val dataState: MutableState<JSONObject?>,
    private val tickState: MutableIntState,
    private val errState: MutableState<String?>,
    private val busyState: MutableState<Boolean>,
    private val noticeState: MutableState<String?>,
    private val stack: WinStack,
    private val onPrivateMessage: (String) -> Unit,
    private val scope: CoroutineScope,
) {
    @Composable
fun ColumnScope.Content() {
    Row(verticalAlignment = Alignment.CenterVertically) {
        val avatar = str(info, "avatar")
        // The avatar frame's border turns green while the player is online and uses the plain card
        // border otherwise.
        Box(
            modifier = Modifier.size(64.dp).clip(RoundedCornerShape(12.dp))
                .background(Color(0xFF140E08))
                .border(1.5.dp, if (online) WinTheme.okGreen else WinTheme.cardBorder,
                    RoundedCornerShape(12.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // With a blank avatar the first character of nick is shown in upper case, and an empty
            // nick gives an empty letter.
            if (avatar.isNotBlank()) GameImg(avatar, Modifier.fillMaxSize())
            else Text(nick.take(1).uppercase(), color = LD.gold, fontSize = 24.sp,
                fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) lets the text column take whatever width remains after the 64dp avatar and
        // the 12dp spacer.
        Column(Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.Start) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier.size(8.dp).clip(CircleShape)
                        .background(if (online) WinTheme.okGreen else LD.dim)
                )
                Spacer(Modifier.width(6.dp))
                // Имя и уровень
                Text("$nick [${info.optInt("level")}]",
                    color = WinTheme.goldLight, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
            val rank = str(info, "rank")
            if (rank.isNotBlank()) Text(rank, color = LD.gold, fontSize = 12.sp)
            // Локация или статус
            val loc = str(info, "area").let { if (invisible) "Скрыт (невидимость)"
                else if (fightId > 0) "В бою · $it"
                else if (!online || it.isBlank()) (if (online) "В игре" else "Не в сети") else it
            }
            // The line is red only while fightId is positive.
            Text(loc, color = if (fightId > 0) WinTheme.danger else LD.dim, fontSize = 12.sp)
            // Клан
            if (clan != null && clan.optInt("id") > 0) Row(
                Modifier.clickable { stack.push(Win.Clan(clan.optInt("id"))) },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val ci = str(clan, "img")
                if (ci.isNotBlank()) { GameImg(ci, Modifier.size(16.dp)); Spacer(Modifier.width(4.dp)) }
                Text(str(clan, "title"), color = LD.ice, fontSize = 12.sp,
                    fontWeight = FontWeight.Bold)
                val grade = str(clan, "grade")
                if (grade.isNotBlank()) Text(" · $grade", color = LD.dim, fontSize = 11.sp)
            }
        }
    }
    // Мини-бары HP/MP
    val hpMax = info.optInt("hp_max")
    // Bars are hidden for invisible players and when hp_max is absent or zero, since optInt
    // returns 0 for a missing key.
    if (!invisible && hpMax > 0) {
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top) {
            StatMiniBar("HP", info.optInt("hp"), hpMax, LD.hp, Modifier.weight(1f))
            val mpMax = info.optInt("mp_max")
            // MP is drawn only for a positive mp_max, and without it the weighted HP bar spans the
            // full width.
            if (mpMax > 0) StatMiniBar("MP", info.optInt("mp"), mpMax, LD.mp, Modifier.weight(1f))
        }
    }
    Spacer(Modifier.height(8.dp))
    LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Кнопки для чужих профилей
        if (!isSelf) {
            item { UserInfoPrivateChip(onPrivateMessage, nick) }
            item { UserInfoMailChip(stack, nick) }
            val isFriend = info.optBoolean("is_friend")
            item {
                UserInfoFriendChip(isFriend, dataState, scope, errState, tickState, busyState, noticeState)
            }
        }
        // Profile buttons always appear, and the fight button appears only while fightId is
        // positive.
        item { UserInfoEffectsChip(info, stack, nick) }
        if (fightId > 0) item { UserInfoFightChip(stack, fightId) }
    }
}
}
