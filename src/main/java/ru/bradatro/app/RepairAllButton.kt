/*
 * Full-width outlined button whose click runs the given onRepairAll callback, for use inside a
 * lazy list item.
 */
package ru.bradatro.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
private fun LazyItemScope.RepairAllButton(onRepairAll: () -> Unit) {
    WinOutlined("Всё в ремонт", onRepairAll, Modifier.fillMaxWidth())
}
