/*
 * Wraps a fixed set of arguments into a composable function with no parameters, so each time it is
 * called it renders UiKitContent with exactly the values captured at construction.
 */
package ru.bradatro.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

private class UiKitLambda7(
    private val title: String, private val subtitle: String, private val enabled: Boolean,
    private val onClick: (() -> Unit)?, private val onLongClick: (() -> Unit)?,
    private val onDismiss: (() -> Unit)?, private val selected: Boolean,
    private val items: List<*>, private val hint: String?, private val onSelect: (() -> Unit)?,
    private val label: String, private val onAction: (() -> Unit)?,
    private val slotStart: (@Composable () -> Unit)?,
    private val slotEnd: (@Composable () -> Unit)?,
    private val content: @Composable ColumnScope.() -> Unit, private val width: Int,
    private val height: Int, private val count: Int,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The fields are passed by position in constructor order. Reordering them could swap
        // values of the same type, such as title and subtitle or width and height, without any
        // compile error.
        UiKitContent(title, subtitle, enabled, onClick, onLongClick, onDismiss, selected, items, hint, onSelect, label, onAction, slotStart, slotEnd, content, width, height, count)
    }
}
