/*
 * Single lazy-list item that draws LootCard for the fight result, passing onItem through.
 */
package ru.bradatro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class LootCardItem(
    private val result: FResult,
    private val onItem: (Int) -> Unit
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        LootCard(result, onItem)
    }
}
