/*
 * Renders the mail chip on a friend row; tapping it pushes a Win.Mail screen addressed to the
 * row's nick onto the shared WinStack. Unlike the profile chip, only the nick is captured, so uid
 * plays no part in the cache keys.
 */
package ru.bradatro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

// friends_screen: "Почта" chip on a friend row — opens mail addressed to nick.
internal class FriendsMailChip(
    private val stack: WinStack,
    private val nick: String,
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
                    -72059750,
                    changed,
                    -1,
                    "ru.bradatro.app.FriendsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (WinSocial.kt:259)",
                )
            }

            // Click handler is remembered until stack or nick change.
            composer.startReplaceGroup(-1587150191)
            // Both keys are checked with non-short-circuit or so each changed call records its
            // value on every pass. A new nick or a different stack rebuilds the lambda, so the
            // pushed Win.Mail never carries a previous row's nick.
            val invalid = composer.changed(stack) or composer.changed(nick)
            var remembered = composer.rememberedValue()
            if (invalid || remembered === Composer.Empty) {
                val action: () -> Unit = {
                    stack.push(
                        Win.Mail(nick)
                    )
                }
                // Storing the new lambda replaces the slot value, so later passes with equal keys
                // reuse this instance and WinChip receives the same onClick.
                remembered = action
                composer.updateRememberedValue(remembered)
            }
            @Suppress("UNCHECKED_CAST")
            val onClick = remembered as () -> Unit
            composer.endReplaceGroup()

            WinChip(
                text = "Почта",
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
