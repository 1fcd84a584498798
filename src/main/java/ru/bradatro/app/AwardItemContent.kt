/*
 * Renders one award row from the shared array; clicking pushes an artifact built from the row's id
 * and artikul_id onto the shared stack.
 */
package ru.bradatro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONArray
import org.json.JSONObject

/**
 * Lazy list item for one award: shows its card and opens the artifact on click.
 * Rows whose entry is not a JSON object are skipped.
 */
internal class AwardItemContent(
    private val awards: JSONArray,
    private val stack: WinStack,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // optJSONObject also returns null past the array end, so such indexes draw nothing.
        val w = awards.optJSONObject(index) ?: return
        WinCard(
            content = AwardCardContent(w),
            onClick = { stack.push(Win.Artifact(w.optInt("id"), w.optInt("artikul_id"))) },
        )
    }
}

/** An award's card: its icon, title in its colour and description. */
private fun AwardCardContent(w: JSONObject): @Composable ColumnScope.() -> Unit = {
    Row(verticalAlignment = Alignment.CenterVertically) {
        WinIcon(str(w, "img"), str(w, "color"), 40.dp)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(str(w, "title"), color = winQColor(str(w, "color")), fontSize = 14.sp, fontWeight = FontWeight.Bold)
            if (str(w, "desc").isNotBlank()) Text(str(w, "desc"), color = LD.dim, fontSize = 12.sp)
        }
    }
}
