/*
 * Renders the body of one pet card inside the caller's column: a header with the pet's icon, title
 * and status, read from the pet JSON, then a row of action buttons. Every button passes the
 * caller's coroutine scope and the shared busy, error, notice, mode and data states to heroScreenPost.
 * Only the action name differs, so results come back through those states. The pet id sent is pid,
 * not a field of the pet object.
 */
package ru.bradatro.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Card content for one hero pet: icon, title, status line and the summon/recall/rest actions.
@Composable
fun ColumnScope.HeroPetColumnContent(
    pet: JSONObject, active: Boolean, scope: CoroutineScope,
    mode: MutableState<String>, pid: Int, busy: MutableState<Boolean>,
    err: MutableState<String?>, notice: MutableState<String?>,
    data: MutableState<JSONObject?>
) {
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // optInt gives 0 when "level" is missing, so such a pet still gets a level label.
        WinIcon(str(pet, "img"), str(pet, "color"), size = 56.dp, stars = pet.optInt("level").toString() + " ур")
        Spacer(Modifier.width(12.dp))
        // weight(1f) lets the text column take the width left after the 56dp icon and 12dp spacer.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Text(str(pet, "title"), color = winQColor(str(pet, "color")), fontSize = 15.sp, fontWeight = FontWeight.Bold)
                if (active) { Spacer(Modifier.width(6.dp)); WinChip("Активен", true) }
            }
            // A missing "satiation" shows as 0%, not as an error.
            Text(
                str(pet, "type") + " · Сытость: " + pet.optInt("satiation") + "%",
                color = LD.dim, fontSize = 12.sp
            )
        }
    }
    Spacer(Modifier.height(10.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // active picks exactly one of recall (pet_putoff) or summon (pet_puton), so there are
        // always two buttons.
        if (active) {
            WinOutlined("Отозвать", { heroScreenPost(scope, busy, err, notice, mode, data, mapOf("action" to "pet_putoff", "pet_id" to pid.toString())) }, modifier = Modifier.weight(1f))
        } else {
            GoldButton("Призвать", { heroScreenPost(scope, busy, err, notice, mode, data, mapOf("action" to "pet_puton", "pet_id" to pid.toString())) }, modifier = Modifier.weight(1f), compact = true)
        }
        // Rest is offered whatever the active flag, and with two weight(1f) buttons each gets half
        // the row.
        WinOutlined("Отдых", { heroScreenPost(scope, busy, err, notice, mode, data, mapOf("action" to "pet_rest", "pet_id" to pid.toString())) }, modifier = Modifier.weight(1f))
    }
}
