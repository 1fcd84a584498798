/*
 * Wraps the close-fight content in a card with the green accent, passing onClose and game through
 * unchanged.
 */
package ru.bradatro.app

import androidx.compose.runtime.Composable

/**
 * Зелёная карточка в списке боёв с действием закрытия
 */
@Composable
internal fun FightsCloseItem(
    onClose: () -> Unit,
    game: GameWeb,
) {
    WinCard(borderColor = WinTheme.okGreen) {
        CombatCloseContent(onClose = onClose, game = game)
    }
}
