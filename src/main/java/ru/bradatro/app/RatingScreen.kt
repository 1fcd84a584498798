/*
 * The rating window: the players of /api/m/rating.php, one RatingPlayerItem each; a row opens the
 * player's window.
 */
package ru.bradatro.app

import androidx.compose.runtime.Composable

@Composable
fun RatingScreen(stack: WinStack, onBack: () -> Unit, onClose: () -> Unit) =
    WinListScreen("Рейтинг", "/api/m/rating.php", "players", stack, onBack, onClose) { players, i -> RatingPlayerItem(players, stack)(this, i) }
