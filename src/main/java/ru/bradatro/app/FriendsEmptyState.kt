/*
 * Shows the empty-list placeholder for the friends list. It picks an emoji and a message from the
 * current value of modeState and hands both to WinEmpty. Because modeState.value is read during
 * composition, a mode change makes this body run again with the new texts.
 */
package ru.bradatro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Empty fallback for whichever tab has no friends.
internal class FriendsEmptyState(
    private val modeState: MutableState<String>,
) {

    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
    ) {
        val emoji = run {
            if (modeState.value == "gift") {
                "🎁"
            } else {
                "👥"
            }
        }

        val message = run {
            // Modes not listed here, "gift" included, get the last message; for example,
            // "opponent" gives "Чёрный список пуст" with the 👥 emoji.
            when (modeState.value) {
                "friend" -> "Список друзей пуст"
                "opponent" -> "Чёрный список пуст"
                "is_friend" -> "Вас пока никто не добавил"
                else -> "Нет друзей для подарков"
            }
        }

        WinEmpty(emoji, message)
    }
}
