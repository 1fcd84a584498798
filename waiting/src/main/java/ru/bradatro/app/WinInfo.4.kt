/*
 * Sends a friend add or remove request for the user held in shared state and draws small labelled
 * stat bars. friendToggle reads that user, launches the request in the caller's scope and reports
 * back only through the busy, notice, err and tick states the caller passes in. StatMiniBar holds
 * no state and draws a label, a "value / max" caption and a bar filled in proportion. The one-line
 * helpers only read or write those state holders.
 */
package ru.bradatro.app

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
import kotlinx.coroutines.launch
import org.json.JSONObject

private fun readUserJson(state: MutableState<JSONObject?>): JSONObject? = state.value
private fun readErr(state: MutableState<String?>): String? = state.value
private fun readNotice(state: MutableState<String?>): String? = state.value
private fun readFlag(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readOtherText(state: MutableState<String?>): String? = state.value
private fun readCounter(state: MutableIntState): Int = state.intValue

// Adds or removes the shown user as a friend; on success bumps the tick counter.
internal fun friendToggle(
    scope: CoroutineScope,
    state: MutableState<JSONObject?>,
    busy: MutableState<Boolean>,
    notice: MutableState<String?>,
    err: MutableState<String?>,
    tick: MutableIntState,
    add: Boolean,
) {
    // Returns without launching anything if no user is loaded or it has no nick, so busy is never
    // set in that case.
    val user = readUserJson(state) ?: return
    val nick = user.str("nick") ?: return
    val uid = readUserJson(state)?.optInt("id") ?: return
    scope.launch {
        // Notice and error are cleared before the request so a message from an earlier action does
        // not stay on screen.
        writeFlag(busy, true)
        writeNotice(notice, null)
        writeErr(err, null)
        // Adding addresses the user by URL-encoded nick, so "a b" is sent as "a%20b", while
        // removing addresses them by numeric id.
        val act = if (add) "add&mode=friend&nick=${Uri.encode(nick)}" else "remove&user_id=$uid"
        runCatching { Net.getJson("/api/m/friends.php?action=$act") }
            .onSuccess {
                // Error and message are both taken from the parsed response, and tick goes up on
                // any response that parses, even one carrying an error.
                writeErr(err, it.jsonErr())
                writeNotice(notice, it.jsonMsg())
                writeCounter(tick, readCounter(tick) + 1)
            }
            .onFailure { writeErr(err, it.message) }
        // Runs after either outcome, so busy always ends false once the launched request finishes
        // or fails.
        writeFlag(busy, false)
    }
}

@Composable
private fun StatMiniBar(
    label: String,
    value: Int,
    maxV: Int,
    color: Color,
    modifier: Modifier = Modifier,
) {
    // Fill fraction is clamped, so value 30 of 120 gives 0.25, 150 of 120 gives 1, and a maxV of 0
    // or less gives an empty bar.
    val frac = if (maxV > 0) (value.toFloat() / maxV.toFloat()).coerceIn(0f, 1f) else 0f
    Column(modifier = modifier, verticalArrangement = Arrangement.Top) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text(label, color = LD.dim, fontSize = 10.sp, fontWeight = FontWeight.Bold)
            Text(
                "$value / $maxV",
                color = LD.text,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold
            )
        }
        Spacer(Modifier.height(2.dp))
        // The 6dp track is clipped to rounded corners, which also rounds the inner fill drawn
        // inside it.
        Box(
            Modifier
                .fillMaxWidth()
                .height(6.dp)
                .clip(RoundedCornerShape(3.dp))
                .background(Color(0xFF140E08))
        ) {
            // The fill spans the track's height and frac of its width.
            Box(
                Modifier
                    .fillMaxHeight()
                    .fillMaxWidth(frac)
                    .background(color)
            )
        }
    }
}
