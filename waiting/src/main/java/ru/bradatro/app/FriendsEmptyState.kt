/*
 * Shows the empty-list placeholder for the friends list. It picks an emoji and a message from the
 * current value of modeState and hands both to WinEmpty. Because modeState.value is read during
 * composition, a mode change makes this body run again with the new texts.
 */
package ru.bradatro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

// friends_screen: empty fallback for whichever tab has no friends.
internal class FriendsEmptyState(
    private val modeState: MutableState<String>,
) : Function3<LazyItemScope, Composer, Int, Unit> {

    override fun invoke(
        itemScope: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        // The body is skipped only when bit 4 of changed is set, bit 0 is clear and the composer
        // allows skipping; for example, changed = 16 skips, while 17 or 0 renders.
        if ((changed and 0b10001) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -248271057,
                    changed,
                    -1,
                    "ru.bradatro.app.FriendsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (WinSocial.kt:205)",
                )
            }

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

            WinEmpty(emoji, message, null, composer, 0, 4)

            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
