/*
 * Shows element i of an effects array as a clickable card.
 */
package ru.bradatro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import org.json.JSONArray

@Composable fun LazyItemScope.EffectsItem(effs: JSONArray, stack: WinStack, i: Int) {
    // A missing or non-object element renders nothing.
    val eff = effs.optJSONObject(i) ?: return
    // По нажатию открывается карточка артефакта.
    WinCard(onClick = { stack.push(Win.Artifact(eff.optInt("id"), eff.optInt("artikul_id"))) }) {
        EffectsCardContent(eff)
    }
}
