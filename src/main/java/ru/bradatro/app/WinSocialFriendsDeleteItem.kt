/*
 * Renders a danger-colored chip in a lazy list item; clicking it passes the shared screen states
 * and a remove request for one user id to doFriendsAct.
 */
package ru.bradatro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// "Remove" chip for a friend row; asks the server to remove the user from friends.
internal class WinSocialFriendsDeleteItem(private val scope: CoroutineScope, private val mode: MutableState<String>, private val uid: Int, private val busy: MutableState<Boolean>, private val err: MutableState<String>, private val notice: MutableState<String>, private val data: MutableState<JSONObject?>) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
    // The handler is remembered per scope, mode and uid, so recompositions reuse it; the id is
    // sent as a string, so uid 42 gives "user_id" to "42".
    val onClick = remember(scope, mode, uid) { { doFriendsAct(scope, busy, err, notice, mode, data, mapOf("action" to "remove", "user_id" to uid.toString())) } }
    WinChip("Удалить", tint = WinTheme.danger, onClick = onClick)
    }
}
