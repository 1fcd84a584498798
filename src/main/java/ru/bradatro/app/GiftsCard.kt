/*
 * Shows a gold-bordered card with one icon for each pending gift from friends and a single button
 * that claims them all. Tapping an icon pushes an artifact window onto the stack. The claim button
 * sends give_gift through doFriendsAct, together with the shared mode, busy, error, notice and data
 * state.
 */
package ru.bradatro.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray
import org.json.JSONObject

/// «Подарки от друзей»: показывает превью
/// артефактов (иконка) и кнопку «Забрать все подарки» (give_gift).
class GiftsCard(
    private val pending: JSONArray,
    private val stack: WinStack,
    private val scope: CoroutineScope,
    private val mode: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val err: MutableState<String>,
    private val notice: MutableState<String>,
    private val data: MutableState<JSONObject?>,
) {
    @Composable
    fun LazyItemScope.Content() {
        WinCard(borderColor = LD.gold) {
            Text(
                "Подарки от друзей готовы!", color = WinTheme.goldTitle, fontSize = 15.sp,
                fontWeight = FontWeight.Bold, fontFamily = FontFamily.Serif,
            )
            Spacer(Modifier.height(8.dp))
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One row slot is made for each array index. Entries that are not JSON objects are
                // skipped and render nothing in their slot.
                items(pending.length()) { i ->
                    val g = pending.optJSONObject(i) ?: return@items
                    // When "cnt" is absent, the count shown defaults to 1.
                    WinIcon(g.str("img"), g.str("color"), 50.dp, g.optInt("cnt", 1)) {
                        // If "artikul_id" is missing, optInt gives 0, which is then passed to
                        // Win.Artifact.
                        stack.push(Win.Artifact(artikulId = g.optInt("artikul_id")))
                    }
                }
            }
            Spacer(Modifier.height(10.dp))
            // A single action claims every pending gift at once. No gift ids are sent, and the
            // current busy flag is passed to the button along with true.
            GoldButton("Забрать все подарки", {
                doFriendsAct(scope, busy, err, notice, mode, data, mapOf("action" to "give_gift"))
            }, Modifier.fillMaxWidth(), busy.value, true)
        }
    }
}
