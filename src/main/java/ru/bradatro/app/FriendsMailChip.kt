/*
 * Renders the mail chip on a friend row; tapping it pushes a Win.Mail screen addressed to the
 * row's nick onto the shared WinStack. Unlike the profile chip, only the nick is captured, so uid
 * plays no part in the cache keys.
 */
package ru.bradatro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

// "Почта" chip on a friend row — opens mail addressed to nick.
internal class FriendsMailChip(
    private val stack: WinStack,
    private val nick: String,
) {

    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
    ) {
        // Click handler is remembered until stack or nick change.
        // A new nick or a different stack rebuilds the lambda, so the
        // pushed Win.Mail never carries a previous row's nick.
        val onClick = remember(stack, nick) {
            val action: () -> Unit = {
                stack.push(
                    Win.Mail(nick)
                )
            }
            // Storing the new lambda replaces the slot value, so later passes with equal keys
            // reuse this instance and WinChip receives the same onClick.
            action
        }

        WinChip(
            text = "Почта",
            on = false,
            tint = null,
            onClick = onClick,
        )
    }
}
