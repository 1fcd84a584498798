/*
 * Renders the gift chip on a friend row; tapping it sends a send_gift request through doFriendsAct
 * with the row's uid and the gift id currently selected. The click lambda is cached in a composer
 * slot and rebuilt only when its keys change. The busy, error, notice and data state holders it
 * passes along come from the caller and are shared with the rest of the friends screen.
 */
package ru.bradatro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// friends_screen: "Подарить" action chip on a friend row.
internal class FriendsGiftChip(
    private val scope: CoroutineScope,
    private val modeState: MutableState<String>,
    private val uid: Int,
    private val selectedGiftIdState: MutableIntState,
    private val busyState: MutableState<Boolean>,
    private val errState: MutableState<String>,
    private val noticeState: MutableState<String>,
    private val dataState: MutableState<JSONObject?>,
) : Function3<LazyItemScope, Composer, Int, Unit> {

    override fun invoke(
        itemScope: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        // This is the same skip test as the other row chips: changed with bit 4 set and bit 0
        // clear, together with a skipping composer, reuses the previous output.
        if ((changed and 0b10001) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    112721772,
                    changed,
                    -1,
                    "ru.bradatro.app.FriendsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (WinSocial.kt:251)",
                )
            }

            // Click handler is remembered until scope, mode or uid change.
            composer.startReplaceGroup(-1587167631)
            // The non-short-circuit or makes every changed call run on each pass and keep its
            // slot, even when an earlier key already differs.
            val invalid = composer.changedInstance(scope) or composer.changed(modeState) or composer.changed(uid)
            var remembered = composer.rememberedValue()
            if (invalid || remembered === Composer.Empty) {
                // The gift id is read from selectedGiftIdState when the chip is tapped, not when
                // the lambda is built, so picking another gift takes effect without a rebuild; uid
                // is fixed into the lambda, which is why it is a key.
                val action: () -> Unit = {
                    doFriendsAct(
                        scope,
                        busyState,
                        errState,
                        noticeState,
                        modeState,
                        dataState,
                        mapOf(
                            "action" to "send_gift",
                            "user_id" to uid.toString(),
                            "gift_id" to selectedGiftIdState.intValue.toString(),
                        ),
                    )
                }
                remembered = action
                composer.updateRememberedValue(remembered)
            }
            // The cast holds because this group slot only ever receives the () -> Unit stored just
            // above.
            @Suppress("UNCHECKED_CAST")
            val onClick = remembered as () -> Unit
            composer.endReplaceGroup()

            WinChip(
                text = "Подарить",
                on = true,
                tint = WinTheme.okGreen,
                onClick = onClick,
                composer = composer,
                changed = 438,
                mask0 = 0,
            )

            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
