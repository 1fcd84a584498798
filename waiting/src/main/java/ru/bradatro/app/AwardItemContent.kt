/*
 * Renders one award row from the shared array; clicking pushes an artifact built from the row's id
 * and artikul_id onto the shared stack.
 */
package ru.bradatro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONArray

/**
 * Lazy list item for one award: shows its card and opens the artifact on click.
 * Rows whose entry is not a JSON object are skipped.
 */
internal class AwardItemContent(
    private val awards: JSONArray,
    private val stack: WinStack,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // optJSONObject also returns null past the array end, so such indexes draw nothing.
        val w = awards.optJSONObject(index) ?: return
        WinCard(
            content = AwardCardContent(w),
            onClick = { stack.push(Win.Artifact(w.optInt("id"), w.optInt("artikul_id"))) },
        )
    }
}
