/*
 * Renders the body of a penalty card. It shows a heading in the theme's danger color, then a
 * "remaining" line taken from the my object's rest field, then a full-width outlined button. The
 * button sends a remove_penalty action through fightsScreenDoAct together with the shared screen
 * states.
 */
package ru.bradatro.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

/**
 * Holds the caller's scope, tab, busy, error, notice and data states only to hand them on
 * unchanged to fightsScreenDoAct when the button is pressed.
 */
internal class PenaltyCardContent(
    private val my: JSONObject,
    private val scope: CoroutineScope,
    private val tab: MutableState<String>,
    private val onClose: () -> Unit,
    private val game: GameWeb,
    private val busy: MutableState<Boolean>,
    private val err: MutableState<String>,
    private val notice: MutableState<String>,
    private val data: MutableState<JSONObject?>,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Text("Штраф на Поля битв", color = WinTheme.danger, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        val rest = str(my, "rest")
        // A blank rest value hides this line entirely rather than showing an empty label.
        if (rest.isNotBlank()) Text(
            "Осталось: $rest",
            fontSize = 12.sp,
            color = LD.dim,
            modifier = Modifier.padding(top = 2.dp)
        )
        Spacer(Modifier.height(8.dp))
        WinOutlined("Снять штраф", {
            // The only entry passed in the map is action = remove_penalty; the other arguments are
            // the shared states received by the constructor.
            fightsScreenDoAct(
                scope,
                busy,
                err,
                notice,
                tab,
                data,
                onClose,
                game,
                mapOf("action" to "remove_penalty")
            )
        }, Modifier.fillMaxWidth(), true)
    }
}
