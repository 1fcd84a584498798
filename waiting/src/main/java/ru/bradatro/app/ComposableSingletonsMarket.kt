/*
 * Holds the market screen's fixed slot contents (icons, button labels and an auction notice) as
 * top-level composable values, so each is created once and shared rather than rebuilt by its
 * caller. Each value's receiver type (RowScope, LazyItemScope or none) decides which kind of slot
 * it can fill.
 */
package ru.bradatro.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * Reuses marketLambda1 itself, so both names point to the same instance.
 */
internal val lambda1: @Composable () -> Unit = marketLambda1
/**
 * The second argument is the icon's content description, read by accessibility services; here it
 * means "Close".
 */
internal val lambda2: @Composable () -> Unit = { Icon(Icons.Default.Close, "Закрыть", tint = LD.Gold) }
internal val lambda3: @Composable () -> Unit = { Icon(Icons.Default.Close, "Сбросить", tint = LD.Dim) }
internal val lambda4: @Composable () -> Unit = { Icon(Icons.Default.Info, "Описание", tint = LD.Gold) }
internal val lambda5: @Composable () -> Unit = { Icon(Icons.Default.Info, "Описание", tint = LD.Gold) }
/**
 * The RowScope receiver fits Row-scoped content slots such as a button's; the label means "Clear".
 */
internal val lambda6: @Composable RowScope.() -> Unit = { Text("Очистить", color = LD.Dim) }
internal val lambda7: @Composable () -> Unit = { Icon(Icons.Default.Delete, "Убрать", tint = Bad) }
/**
 * The LazyItemScope receiver lets this run as one lazy-list item. It tells the player that the
 * lowest unique bid wins and that the bid is charged at once with no refund.
 */
internal val lambda8: @Composable LazyItemScope.() -> Unit = {
    Text("Закрытый аукцион: побеждает наименьшая уникальная ставка. Ставка списывается сразу и не возвращается.", color = LD.Dim, fontSize = 12.sp)
}
internal val lambda9: @Composable RowScope.() -> Unit = { Text("Сменить", color = LD.Dim) }
internal val lambda10: @Composable () -> Unit = { Icon(Icons.Default.Info, "Описание", tint = LD.Gold) }
internal val lambda11: @Composable RowScope.() -> Unit = { Text("Сменить", color = LD.Dim) }
internal val lambda12: @Composable () -> Unit = { Icon(Icons.Default.Info, "Описание", tint = LD.Gold) }
