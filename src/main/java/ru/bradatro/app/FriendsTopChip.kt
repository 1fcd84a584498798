/*
 * Renders the star toggle chip on a friend row: its label comes from top, and tapping it sends a
 * toggle_top request for the row's uid through doFriendsAct. The request map carries only the
 * action and user_id, not top. The busy, error, notice and data state holders come from the
 * caller, are shared with the rest of the friends screen and are passed through unchanged.
 */
package ru.bradatro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// "В топ ★ / Снять ★" toggle chip on a friend row.
internal class FriendsTopChip(
    private val top: Boolean,
    private val scope: CoroutineScope,
    private val modeState: MutableState<String>,
    private val uid: Int,
    private val busyState: MutableState<Boolean>,
    private val errState: MutableState<String>,
    private val noticeState: MutableState<String>,
    private val dataState: MutableState<JSONObject?>,
) {

    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
    ) {
        // top is read on every composition, so the label follows the latest value even when
        // the cached click lambda is reused; for example, top = true shows "Снять ★" and false
        // shows "В топ ★".
        val text = if (top) "Снять ★" else "В топ ★"

        // Click handler is remembered until scope, mode or uid change.
        // top is not a key because the lambda never uses it.
        val onClick = remember(scope, modeState, uid) {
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
            action
        }

        WinChip(
            text = text,
            on = false,
            tint = null,
            onClick = onClick,
        )
    }
}
