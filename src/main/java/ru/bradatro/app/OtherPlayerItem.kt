/*
 * Same as the here-list item but reads online.other and passes true to PlayerRow, so the index
 * must fit online.other.
 */
package ru.bradatro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class OtherPlayerItem(
    private val online: Online,
    private val onTo: (String) -> Unit,
    private val onPrv: (String) -> Unit,
    private val onJs: (String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        PlayerRow(online.other[index], true, onTo, onPrv, onJs)
    }
}
