/*
 * Renders a mail chip that pushes a mail window for nick onto the stack.
 */
package ru.bradatro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun LazyItemScope.UserInfoMailChip(
  stack: WinStack,
  nick: String
) {
  // The same lambda survives recomposition until either key changes.
  val onClick: () -> Unit = remember(stack, nick) {
    { stack.push(Win.Mail(nick)) }
  }

  WinChip("Почта", onClick = onClick)
}
