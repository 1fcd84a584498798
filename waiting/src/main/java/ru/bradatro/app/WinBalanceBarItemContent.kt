/*
 * Renders the list entry at a given index as WinMoney at 13 sp. The lazy item scope argument is
 * not used.
 */
package ru.bradatro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

private class WinBalanceBarItemContent(
    private val items: List<MPart>
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) = WinMoney(items[index], 13.sp)
}
