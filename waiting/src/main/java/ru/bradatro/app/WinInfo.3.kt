/*
 * Renders an artifact set from a JSON object: a header card tinted by the set's color, then one
 * tappable row per object in its "items" array. Tapping a row pushes a Win.Artifact for that
 * item's artikul_id onto the shared WinStack, so navigation goes through the stack.
 */
package ru.bradatro.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONArray
import org.json.JSONObject

@Composable
internal fun ArtifactSetBody(json: JSONObject, stack: WinStack) {
    // A missing or non-array "items" becomes an empty array, so the header shows "0 шт." and no
    // rows are drawn.
    val items = json.optJSONArray("items") ?: JSONArray()
    val qc = winQColor(json.str("color"))
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The accent is the set color at 70% opacity, while the title uses it fully.
        WinCard(accent = qc.copy(alpha = 0.7f)) {
            Text(json.str("title"), color = qc, fontSize = 18.sp, fontFamily = FontFamily.Serif, fontWeight = FontWeight.Bold)
            val desc = json.str("description")
            if (desc.isNotBlank()) {
                Spacer(Modifier.height(6.dp))
                Text(desc, color = LD.text, fontSize = 13.sp, lineHeight = 19.sp)
            }
        }
        WinSectionHeader("Предметы комплекта", "${items.length()} шт.")
        for (i in 0 until items.length()) {
            // Non-object entries are skipped but still counted in the header, so a 5-element array
            // holding one string shows "5 шт." over four rows.
            val it = items.optJSONObject(i) ?: continue
            // optInt gives 0 when artikul_id is absent or not numeric, and that 0 is still pushed
            // on tap.
            val aid = it.optInt("artikul_id")
            WinCard(onClick = { stack.push(Win.Artifact(artikulId = aid)) }) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    WinIcon(it.str("img"), it.str("color"), size = 46.dp)
                    Spacer(Modifier.width(10.dp))
                    // weight(1f) gives the text column the remaining width, keeping the chevron at
                    // the right edge.
                    Column(Modifier.weight(1f)) {
                        val iqc = winQColor(it.str("color"))
                        Text(it.str("title"), color = iqc, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        val lvl = it.optInt("level_min")
                        // Shown only for a positive level_min, so an absent or zero value hides
                        // the line.
                        if (lvl > 0) Text("От $lvl ур.", color = LD.dim, fontSize = 11.sp)
                    }
                    Text("›", color = LD.gold, fontSize = 20.sp)
                }
            }
        }
    }
}
