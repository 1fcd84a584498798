/*
 * Renders the profile chip on a friend row; tapping it pushes a Win.UserInfo screen for the row's
 * nick and uid onto the shared WinStack. The push lambda is cached in a composer slot between
 * startReplaceGroup and endReplaceGroup, which must stay paired. The lambda is rebuilt only when
 * one of the values it captures changes.
 */
package ru.bradatro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

// friends_screen: "Профиль" chip on a friend row — opens the player profile.
internal class FriendsProfileChip(
    private val stack: WinStack,
    private val nick: String,
    private val uid: Int,
) : Function3<LazyItemScope, Composer, Int, Unit> {

    override fun invoke(
        itemScope: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        if ((changed and 0b10001) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -422027247,
                    changed,
                    -1,
                    "ru.bradatro.app.FriendsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (WinSocial.kt:256)",
                )
            }

            // Click handler is remembered until stack, nick or uid change.
            composer.startReplaceGroup(-1587158498)
            // All three captured values are keys because each is fixed into the lambda; with a
            // stale key, the chip would push the previous row's nick and uid. The
            // non-short-circuit or keeps every changed call running on each pass.
            val invalid = composer.changed(stack) or composer.changed(nick) or composer.changed(uid)
            var remembered = composer.rememberedValue()
            if (invalid || remembered === Composer.Empty) {
                val action: () -> Unit = {
                    stack.push(
                        Win.UserInfo(nick, uid)
                    )
                }
                remembered = action
                composer.updateRememberedValue(remembered)
            }
            // The cast holds because this slot only stores the lambda built above.
            @Suppress("UNCHECKED_CAST")
            val onClick = remembered as () -> Unit
            composer.endReplaceGroup()

            WinChip(
                text = "Профиль",
                on = false,
                tint = null,
                onClick = onClick,
                composer = composer,
                changed = 6,
                mask0 = 6,
            )

            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
