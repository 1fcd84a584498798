/*
 * Lazy-list item content that draws the player at index in online.here with PlayerRow, flag false,
 * passing the three callbacks through unchanged.
 */
package ru.bradatro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class HerePlayerItem(
    private val online: Online,
    private val onTo: (String) -> Unit,
    private val onPrv: (String) -> Unit,
    private val onJs: (String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        PlayerRow(online.here[index], false, onTo, onPrv, onJs)
    }
}
