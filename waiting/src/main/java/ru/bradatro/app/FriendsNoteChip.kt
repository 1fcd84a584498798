/*
 * Renders the note chip on a friend row; tapping it copies the row's stored note into the draft
 * state and then sets the note target to the row's uid, nick and that note. Both state holders
 * come from the caller, so the result of a tap is visible wherever the caller reads them.
 */
package ru.bradatro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import org.json.JSONObject

// friends_screen: "Заметка" chip on a friend row — fills the note draft and sets the note target.
internal class FriendsNoteChip(
    private val u: JSONObject,
    private val uid: Int,
    private val nick: String,
    private val noteDraftState: MutableState<String>,
    private val noteTargetState: MutableState<Triple<Int, String, String>?>,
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
                    1727734427,
                    changed,
                    -1,
                    "ru.bradatro.app.FriendsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (WinSocial.kt:264)",
                )
            }

            // Click handler is remembered until u, uid or nick change.
            composer.startReplaceGroup(-1587138238)
            // u is compared by instance with changedInstance, so a new JSONObject for the same
            // friend still rebuilds the lambda; uid and nick are compared with changed.
            val invalid = composer.changedInstance(u) or composer.changed(uid) or composer.changed(nick)
            var remembered = composer.rememberedValue()
            if (invalid || remembered === Composer.Empty) {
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
                remembered = action
                composer.updateRememberedValue(remembered)
            }
            @Suppress("UNCHECKED_CAST")
            val onClick = remembered as () -> Unit
            composer.endReplaceGroup()

            WinChip(
                text = "Заметка",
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
