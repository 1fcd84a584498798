/*
 * Puts the pass card into a lazy list. Each composition builds a new PassesContent from the same
 * arguments and draws it inside a WinCard, which provides the column scope it needs.
 */
package ru.bradatro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Элемент списка с карточкой пропусков арены.
internal class PassesItem internal constructor(
    private val passes: Int,
    private val buyGold: MPart?,
    private val buyDmd: MPart?,
    private val extraPasses: Int,
    private val arenaConfirm: MutableState<Pair<String, Map<String, String>>?>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        WinCard {
            with(PassesContent(passes, buyGold, buyDmd, extraPasses, arenaConfirm)) { invoke() }
        }
    }
}
