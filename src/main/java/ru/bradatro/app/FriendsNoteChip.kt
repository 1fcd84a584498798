/*
 * Renders the note chip on a friend row; tapping it copies the row's stored note into the draft
 * state and then sets the note target to the row's uid, nick and that note. Both state holders
 * come from the caller, so the result of a tap is visible wherever the caller reads them.
 */
package ru.bradatro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.json.JSONObject

// "Заметка" chip on a friend row — fills the note draft and sets the note target.
internal class FriendsNoteChip(
    private val u: JSONObject,
    private val uid: Int,
    private val nick: String,
    private val noteDraftState: MutableState<String>,
    private val noteTargetState: MutableState<Triple<Int, String, String>?>,
) {

    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
    ) {
        // Click handler is remembered until u, uid or nick change.
        // u is compared with equals, which JSONObject leaves as identity, so a new JSONObject
        // for the same friend still rebuilds the lambda.
        val onClick = remember(u, uid, nick) {
            // Order matters: the draft is written first, so the Triple's third element is the
            // note just read. For example, a note "hi" for uid 7 and nick "A" yields draft
            // "hi" and target (7, "A", "hi").
            val action: () -> Unit = {
                noteDraftState.value = u.str("note")

                noteTargetState.value =
                    Triple(
                        uid,
                        nick,
                        noteDraftState.value
                    )
            }
            action
        }

        WinChip(
            text = "Заметка",
            on = false,
            tint = null,
            onClick = onClick,
        )
    }
}
