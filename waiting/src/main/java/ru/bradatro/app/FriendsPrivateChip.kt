/*
 * Renders the private-message chip on a friend row; tapping it calls the onPrv callback from the
 * caller with this row's nick. The callback is cached in a composer slot and rebuilt when either
 * the callback instance or the nick changes. As a result, a new callback passed in by the caller
 * is picked up on the next composition.
 */
package ru.bradatro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

// friends_screen: "Личное" chip on a friend row — hands the nick to onPrv.
internal class FriendsPrivateChip(
    private val onPrv: (String) -> Unit,
    private val nick: String,
) : Function3<LazyItemScope, Composer, Int, Unit> {

    override fun invoke(
        itemScope: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        // Recomposition is skipped only when changed has bit 4 set and bit 0 clear while the
        // composer is skipping; for example, 16 or 48 skips, while 17 renders.
        if ((changed and 0b10001) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    1635226083,
                    changed,
                    -1,
                    "ru.bradatro.app.FriendsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (WinSocial.kt:258)",
                )
            }

            // Click handler is remembered until onPrv or nick change.
            composer.startReplaceGroup(-1587152586)
            // Both values are keys because both are captured; the non-short-circuit or runs each
            // changed call on every pass so each keeps its slot.
            val invalid = composer.changed(onPrv) or composer.changed(nick)
            var remembered = composer.rememberedValue()
            if (invalid || remembered === Composer.Empty) {
                val action: () -> Unit = {
                    onPrv(nick)
                }
                remembered = action
                composer.updateRememberedValue(remembered)
            }
            @Suppress("UNCHECKED_CAST")
            val onClick = remembered as () -> Unit
            composer.endReplaceGroup()

            WinChip(
                text = "Личное",
                on = true,
                tint = null,
                onClick = onClick,
                composer = composer,
                changed = 54,
                mask0 = 4,
            )

            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
