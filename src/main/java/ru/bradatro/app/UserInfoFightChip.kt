/*
 * Renders a danger-colored chip that pushes a fight-info window for fightId onto the stack.
 */
package ru.bradatro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun LazyItemScope.UserInfoFightChip(
  stack: WinStack,
  fightId: Int
) {

  // Keyed on stack and fightId, so a new fight gets a new lambda.
  val onClick: () -> Unit = remember(stack, fightId) {
    { stack.push(Win.FightInfo(fightId)) }
  }

  WinChip("Смотреть бой", tint = WinTheme.danger, onClick = onClick)
}
