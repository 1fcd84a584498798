/*
 * Renders a chip that opens the effects window for nick, with a count from d in its label.
 */
package ru.bradatro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.json.JSONObject

@Composable
internal fun LazyItemScope.UserInfoEffectsChip(
  d: JSONObject,
  stack: WinStack,
  nick: String
) {
  // A missing effects_cnt reads as 0; a count of 3 gives "Эффекты (3)", while 0 drops the count.
  val effCnt: Int = d.optInt("effects_cnt")
  val label: String =
    if (effCnt > 0)
      "Эффекты (" + effCnt + ")"
    else
      "Эффекты"

  val onClick: () -> Unit = remember(stack, nick) {
    { stack.push(Win.Effects(nick)) }
  }

  WinChip(label, onClick = onClick)
}
