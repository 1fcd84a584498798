/*
 * Renders a chip that passes nick to onPrv when tapped.
 */
package ru.bradatro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun LazyItemScope.UserInfoPrivateChip(
  onPrv: (String) -> Unit,
  nick: String
) {
  // Rebuilt only when onPrv or nick changes.
  val onClick: () -> Unit = remember(onPrv, nick) {
    { onPrv(nick) }
  }

  WinChip("Личное", true, onClick = onClick)
}
