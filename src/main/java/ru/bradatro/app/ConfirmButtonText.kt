/*
 * Renders the bold "Подтвердить" confirmation label, coloured with the theme danger colour for the
 * "drop" action and with gold for any other action.
 */
package ru.bradatro.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal class ConfirmButtonText(private val act: String) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text(
            "Подтвердить",
            color = if (act == "drop") WinTheme.danger else LD.gold,
            fontWeight = FontWeight.Bold,
        )
    }
}
