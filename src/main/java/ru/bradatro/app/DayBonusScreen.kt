/*
 * The daily bonus window: the days of /api/m/daybonus.php with their money and rewards, one
 * DayBonusItem each. It only shows them; a reward opens its item.
 */
package ru.bradatro.app

import androidx.compose.runtime.Composable

@Composable
fun DayBonusScreen(stack: WinStack, onBack: () -> Unit, onClose: () -> Unit) =
    WinListScreen("Ежедневный бонус", "/api/m/daybonus.php", "days", stack, onBack, onClose) { days, i -> DayBonusItem(days, stack)(this, i) }
