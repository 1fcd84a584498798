/*
 * Renders a chip that adds or removes the user as a friend, as chosen by isFriend, and hands the
 * request and its shared state to friendToggle.
 */
package ru.bradatro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

@Composable
internal fun LazyItemScope.UserInfoFriendChip(
  isFriend: Boolean,
  data: MutableState<JSONObject?>,
  scope: CoroutineScope,
  err: MutableState<String?>,
  tick: MutableIntState,
  busy: MutableState<Boolean>,
  notice: MutableState<String?>
) {
  // Label and color both follow isFriend: a friend gets a danger-colored removal chip, anyone else a
  // green add chip.
  val label: String =
    if (isFriend)
      "Убрать из друзей"
    else
      "+ В друзья"
  val color: Color =
    if (isFriend)
      WinTheme.danger
    else
      WinTheme.okGreen

  // busy and notice are deliberately not part of the keys
  val onClick: () -> Unit = remember(data, scope, err, tick, isFriend) {
    {
      // add is the opposite of isFriend, so a friend is removed and a non-friend is added.
      friendToggle(
        scope = scope,
        state = data,
        busy = busy,
        notice = notice,
        err = err,
        tick = tick,
        add = !isFriend
      )
    }
  }

  WinChip(label, tint = color, onClick = onClick)
}
