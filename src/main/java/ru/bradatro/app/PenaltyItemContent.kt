/*
 * Wraps the penalty card content in a WinCard bordered with the danger color, for use as one item
 * of a lazy list; every constructor argument is forwarded unchanged to PenaltyCardContent.
 */
package ru.bradatro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

internal class PenaltyItemContent(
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
    operator fun invoke(item: LazyItemScope) {
        WinCard(borderColor = WinTheme.danger) {
            // A new PenaltyCardContent is built on each recomposition and invoked at once, with
            // the card's receiver scope passed as its column scope.
            PenaltyCardContent(my, scope, tab, onClose, game, busy, err, notice, data)(this)
        }
    }
}
