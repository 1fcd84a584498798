/*
 * Renders the profile chip on a friend row; tapping it pushes a Win.UserInfo screen for the row's
 * nick and uid onto the shared WinStack. The push lambda is cached in a composer slot between
 * compositions (remember). The lambda is rebuilt only when
 * one of the values it captures changes.
 */
package ru.bradatro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

// "Профиль" chip on a friend row — opens the player profile.
internal class FriendsProfileChip(
    private val stack: WinStack,
    private val nick: String,
    private val uid: Int,
) {

    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
    ) {
        // Click handler is remembered until stack, nick or uid change.
        // All three captured values are keys because each is fixed into the lambda; with a
        // stale key, the chip would push the previous row's nick and uid.
        val onClick = remember(stack, nick, uid) {
            val action: () -> Unit = {
                stack.push(
                    Win.UserInfo(nick, uid)
                )
            }
            action
        }

        WinChip(
            text = "Профиль",
            on = false,
            tint = null,
            onClick = onClick,
        )
    }
}
