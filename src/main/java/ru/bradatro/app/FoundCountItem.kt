/*
 * Shows the total number of found requests as a small dimmed line of text, reading state.total on
 * each composition.
 */
package ru.bradatro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal class FoundCountItem(
    private val state: AucState
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Text(
            buildString {
                append("Найдено заявок: ")
                append(state.total)
            },
            color = LD.dim,
            fontSize = 12.sp
        )
    }
}
