/*
 * Renders the star toggle chip on a friend row: its label comes from top, and tapping it sends a
 * toggle_top request for the row's uid through doFriendsAct. The request map carries only the
 * action and user_id, not top. The busy, error, notice and data state holders come from the
 * caller, are shared with the rest of the friends screen and are passed through unchanged.
 */
package ru.bradatro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// friends_screen: "В топ ★ / Снять ★" toggle chip on a friend row.
internal class FriendsTopChip(
    private val top: Boolean,
    private val scope: CoroutineScope,
    private val modeState: MutableState<String>,
    private val uid: Int,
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
        if ((changed and 0b10001) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -859947036,
                    changed,
                    -1,
                    "ru.bradatro.app.FriendsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (WinSocial.kt:262)",
                )
            }

            // top is read on every composition, so the label follows the latest value even when
            // the cached click lambda is reused; for example, top = true shows "Снять ★" and false
            // shows "В топ ★".
            val text = if (top) "Снять ★" else "В топ ★"

            // Click handler is remembered until scope, mode or uid change.
            composer.startReplaceGroup(-1587143482)
            // top is not a key because the lambda never uses it; the non-short-circuit or runs
            // every changed call so each keeps its slot.
            val invalid = composer.changedInstance(scope) or composer.changed(modeState) or composer.changed(uid)
            var remembered = composer.rememberedValue()
            if (invalid || remembered === Composer.Empty) {
                val action: () -> Unit = {
                    doFriendsAct(
                        scope,
                        busyState,
                        errState,
                        noticeState,
                        modeState,
                        dataState,
                        mapOf(
                            "action" to "toggle_top",
                            "user_id" to uid.toString(),
                        ),
                    )
                }
                remembered = action
                composer.updateRememberedValue(remembered)
            }
            // The cast holds because this slot only ever stores the () -> Unit built above.
            @Suppress("UNCHECKED_CAST")
            val onClick = remembered as () -> Unit
            composer.endReplaceGroup()

            WinChip(
                text = text,
                on = false,
                tint = null,
                onClick = onClick,
                composer = composer,
                changed = 0,
                mask0 = 6,
            )

            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
