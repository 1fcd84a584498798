/*
 * Renders one row of an events list from a JSON array entry: a card with a title tinted by the
 * entry's color, a status chip, optional stage and description text, and two toggle chips. The
 * class itself is a composable function of (LazyItemScope, Int), so it can serve as item content,
 * with the index picking the JSON entry. Each toggle chip calls eventsScreenDoAct with the shared
 * states and the action opposite to the entry's current flag.
 */
package ru.bradatro.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray
import org.json.JSONObject

/**
 * Содержимое строки списка событий: карточка с названием, этапом, описанием
 * и кнопками «Следить»/«Скрыть».
 */
internal class EventsScreenItemContent(
    private val list: JSONArray,
    private val scope: CoroutineScope,
    private val mode: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val err: MutableState<String>,
    private val notice: MutableState<String>,
    private val data: MutableState<JSONObject?>,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(itemScope: LazyItemScope, i: Int) {
        // A missing or non-object entry at this index yields null, and the row then renders
        // nothing.
        val e = list.optJSONObject(i) ?: return
        // optInt gives 0 when artikul_id is absent, and that 0 is then passed to both actions.
        val aid = e.optInt("artikul_id")
        val qCol = winQColor(str(e, "color"))
        val active = e.optBoolean("active")
        val tracked = e.optBoolean("tracked")
        val muted = e.optBoolean("muted")
        // An active event gets its color at 75% alpha as the border, and an inactive one gets the
        // default card border.
        WinCard(
            borderColor = if (active) qCol.copy(alpha = 0.75f) else WinTheme.cardBorder,
        ) {
            Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                Text(str(e, "title"), modifier = Modifier.weight(1f), color = qCol,
                    fontSize = 15.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Serif)
                if (active) WinChip("Идёт!", true, WinTheme.okGreen)
                else {
                    // An inactive event shows a countdown chip only when start_in is non-blank, so
                    // a blank value leaves no chip.
                    val st = str(e, "start_in")
                    if (st.isNotBlank()) WinChip("Через $st")
                }
            }
            val stage = str(e, "stage")
            if (stage.isNotBlank()) {
                Text("Этап: $stage", color = WinTheme.goldLight, fontSize = 12.sp,
                    fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 4.dp))
            }
            // The stage description takes precedence, and the general desc is used only when
            // stage_desc is blank.
            val sd = str(e, "stage_desc").ifBlank { str(e, "desc") }
            if (sd.isNotBlank()) {
                Text(sd, color = LD.dim, fontSize = 12.sp, maxLines = 4,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = 4.dp))
            }
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A tracked entry sends "untrack", otherwise "track". The label and the action
                // both come from the same flag.
                WinChip(if (tracked) "★ Слежу" else "Следить", tracked,
                    onClick = { eventsScreenDoAct(scope, busy, err, notice, mode, data, if (tracked) "untrack" else "track", aid) })
                // A muted entry sends "show" and uses the danger color, otherwise it sends "hide".
                WinChip(if (muted) "Скрыто" else "Скрыть",
                    tint = if (muted) WinTheme.danger else LD.dim,
                    onClick = { eventsScreenDoAct(scope, busy, err, notice, mode, data, if (muted) "show" else "hide", aid) })
            }
        }
    }
}
