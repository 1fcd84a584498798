/*
 * Single lazy-list item that draws LootCard for the fight result, passing onItem through.
 */
package ru.bradatro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class LootCardItem(
    private val result: FResult,
    private val onItem: (Int) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        LootCard(result, onItem)
    }
}
