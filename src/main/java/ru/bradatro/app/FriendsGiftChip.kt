/*
 * Renders the gift chip on a friend row; tapping it sends a send_gift request through doFriendsAct
 * with the row's uid and the gift id currently selected. The click lambda is cached in a composer
 * slot and rebuilt only when its keys change. The busy, error, notice and data state holders it
 * passes along come from the caller and are shared with the rest of the friends screen.
 */
package ru.bradatro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// "Подарить" action chip on a friend row.
internal class FriendsGiftChip(
    private val scope: CoroutineScope,
    private val modeState: MutableState<String>,
    private val uid: Int,
    private val selectedGiftIdState: MutableIntState,
    private val busyState: MutableState<Boolean>,
    private val errState: MutableState<String>,
    private val noticeState: MutableState<String>,
    private val dataState: MutableState<JSONObject?>,
) {

    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
    ) {
        // Click handler is remembered until scope, mode or uid change.
        val onClick = remember(scope, modeState, uid) {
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
            action
        }

        WinChip(
            text = "Подарить",
            on = true,
            tint = WinTheme.okGreen,
            onClick = onClick,
        )
    }
}
