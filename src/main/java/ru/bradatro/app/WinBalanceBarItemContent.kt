/*
 * Renders the list entry at a given index as WinMoney at 13 sp. The lazy item scope argument is
 * not used.
 */
package ru.bradatro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal class WinBalanceBarItemContent(
    private val items: List<MPart>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) = WinMoney(items[index], 13.sp)
}
