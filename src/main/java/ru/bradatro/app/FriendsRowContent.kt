/*
 * Renders one user's row: a status dot, a tappable name block, and below it a horizontal strip of
 * action buttons. What text and buttons appear depends on modeState's value ("gift", "friend",
 * "opponent" or another), which is read during composition, so changing the mode recomposes the
 * row. The action items share the busy, error, notice and data states and report back through
 * them. Content extends ColumnScope, so it must be called inside a Column, which stacks the header
 * Row above the LazyRow.
 */
package ru.bradatro.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Per-row inputs. The user object is read with opt* calls, so a missing key yields false or 0
 * instead of throwing.
 */
class FriendsRowContent(
    private val modeState: MutableState<String>,
    private val user: JSONObject,
    private val maxDay: Int,
    private val sentToday: Int,
    private val scope: CoroutineScope,
    private val uid: Int,
    private val stack: WinStack,
    private val nick: String,
    private val onPrv: (String) -> Unit,
    private val top: Boolean,
    private val online: Boolean,
    private val selectedGiftIdState: MutableIntState,
    private val busyState: MutableState<Boolean>,
    private val errState: MutableState<String>,
    private val noticeState: MutableState<String>,
    private val dataState: MutableState<JSONObject?>,
    private val noteDraftState: MutableState<String>,
    private val noteTargetState: MutableState<Triple<Int, String, String>?>
) {
    @Composable
    fun ColumnScope.Content() {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // An 8.dp circle that is green when online and dim otherwise.
            Box(
                modifier = Modifier.size(8.dp).clip(CircleShape)
                    .background(if (online) WinTheme.okGreen else LD.dim)
            )
            Spacer(Modifier.width(8.dp))
            Column(
                modifier = Modifier.weight(1f).clickable {
                    stack.push(Win.UserInfo(nick, uid))
                }
            ) {
                // Example: top true, nick "Ann" and level 7 give "★ Ann [7]", while a missing
                // level shows 0.
                Text("${if (top) "★ " else ""}$nick [${user.optInt("level")}]", color = WinTheme.goldLight,
                    fontSize = 15.sp, fontWeight = FontWeight.Bold)
                if (modeState.value == "gift") {
                    Text(
                        if (user.optBoolean("sent")) "Подарок сегодня отправлен" else "Можно подарить сегодня",
                        color = if (user.optBoolean("sent")) LD.dim else WinTheme.okGreen,
                        fontSize = 11.sp
                    )
                } else {
                    // in_fight takes precedence over online, and an online user shows their area,
                    // or a generic online label when the area is blank.
                    val st = if (user.optBoolean("in_fight")) "В бою"
                    else if (online) str(user, "area").ifBlank { "В сети" }
                    else "Не в сети"
                    Text(st, color = if (user.optBoolean("in_fight")) WinTheme.danger else LD.dim,
                        fontSize = 12.sp)
                    // The note appears only outside gift mode and only when it is not blank.
                    val note = str(user, "note")
                    if (note.isNotBlank())
                        Text("«$note»", color = LD.ice, fontSize = 11.sp,
                            modifier = Modifier.padding(top = 2.dp))
                }
            }
        }
    // This sits in the enclosing ColumnScope, so the spacer and LazyRow stack below the header
    // Row.
    Spacer(Modifier.height(8.dp))
    LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // The send item needs gift mode, no gift sent today, a selected gift id above 0, and room
        // under the daily limit, where maxDay 0 means no limit. Example: with maxDay 3, sentToday
        // 3 hides it and sentToday 2 shows it.
        if (modeState.value == "gift" && !user.optBoolean("sent") && selectedGiftIdState.intValue > 0 && (maxDay == 0 || sentToday < maxDay)) {
            item {
                FriendsGiftChip(scope, modeState, uid, selectedGiftIdState, busyState, errState, noticeState, dataState)(this)
            }
        }
        // This button appears in every mode.
        item {
            FriendsProfileChip(stack, nick, uid)(this)
        }
        // The private-message and remove actions are hidden only in opponent mode.
        if (modeState.value != "opponent") {
            item { FriendsPrivateChip(onPrv, nick)(this) }
            item {
                FriendsMailChip(stack, nick)(this)
            }
        }
        // Действия, доступные только в режиме друзей
        if (modeState.value == "friend") {
            item {
                FriendsTopChip(top, scope, modeState, uid, busyState, errState, noticeState, dataState)(this)
            }
            item {
                FriendsNoteChip(user, uid, nick, noteDraftState, noteTargetState)(this)
            }
        }
        // In gift mode the gift panel is left out, and the send item above takes its place.
        if (modeState.value != "gift") {
            item { WinSocialFriendsDeleteItem(scope, modeState, uid, busyState, errState, noticeState, dataState)(this) }
        }
    }
    }
}
