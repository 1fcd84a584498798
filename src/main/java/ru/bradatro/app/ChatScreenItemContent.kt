/*
 * Renders one chat message row inside a lazy list. Picking a message writes its nick and text into
 * the shared input state and bumps a focus request counter.
 */
package ru.bradatro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class ChatScreenItemContent(
    private val items: List<ChatMsg>,
    private val me: Me?,
    private val input: String,
    private val onLink: (String) -> Unit,
    private val field: MutableState<String>,
    private val focusAsk: MutableIntState,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must lie within items, or the list access throws.
        val msg = items[index]

        class ChatScreenInputAction(

            private val input: String,

            private val field: MutableState<String>,

            private val focusAsk: MutableIntState,
        ) {
            // Puts the picked message into the input field and asks for focus
            operator fun invoke(nick: String, text: String) {
                // Appends after the current text: input "hi ", nick "Bob" and text "yo" give "hi
                // Bob: yo".
                field.value = "$input$nick: $text"
                // A counter rather than a flag, so every pick changes the value, even repeated
                // ones.
                focusAsk.intValue++
            }
        }

        // Rebuilt only when the current input text changes
        val inputAction = remember(input) {
            ChatScreenInputAction(
                input = input,
                field = field,
                focusAsk = focusAsk
            )::invoke
        }
        MsgRow(msg, me, inputAction, onLink)
    }
}
