/*
 * Renders the private-message chip on a friend row; tapping it calls the onPrv callback from the
 * caller with this row's nick. The callback is cached in a composer slot and rebuilt when either
 * the callback instance or the nick changes. As a result, a new callback passed in by the caller
 * is picked up on the next composition.
 */
package ru.bradatro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

// "Личное" chip on a friend row — hands the nick to onPrv.
internal class FriendsPrivateChip(
    private val onPrv: (String) -> Unit,
    private val nick: String,
) {

    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
    ) {
        // Click handler is remembered until onPrv or nick change.
        val onClick = remember(onPrv, nick) {
            val action: () -> Unit = {
                onPrv(nick)
            }
            action
        }

        WinChip(
            text = "Личное",
            on = true,
            tint = null,
            onClick = onClick,
        )
    }
}
