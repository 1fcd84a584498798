/*
 * Renders one row of the gift list; clicking pushes an artifact built from the gift's id and
 * artikul_id onto the shared stack.
 */
package ru.bradatro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONArray

/**
 * Lazy list item for one gift: shows its card and opens the artifact on click.
 * Rows whose entry is not a JSON object are skipped.
 */
internal class GiftItemContent(
    private val gifts: JSONArray,
    private val stack: WinStack,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val g = gifts.optJSONObject(index) ?: return
        // optInt gives 0 for a missing or non-numeric id, so such a gift still pushes an entry
        // with 0 in that place.
        WinCard(
            content = GiftCardContent(g),
            onClick = { stack.push(Win.Artifact(g.optInt("id"), g.optInt("artikul_id"))) },
        )
    }
}
