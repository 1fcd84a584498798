/*
 * Keeps one full set of pick-pane arguments and replays them through aucPickPaneRestart each time
 * invoke runs. Only the Composer and the Int arrive fresh; every other value is the one captured
 * at construction.
 */
package ru.bradatro.app

import androidx.compose.runtime.Composer

// Restarts the pick pane with the captured arguments on recomposition.
class AucPickPaneRestartScope(
    val state: AucState,
    val text: String,
    val pick: APick,
    val flag: Boolean,
    val onAction: Function1<Any?, Any?>,
    val onEdit: Function1<Any?, Any?>,
    val onSelect: Function1<Any?, Any?>,
    val onDone: Function0<Any?>,
    val onSort: Function2<Any?, Any?, Any?>,
    val content: Function6<*, *, *, *, *, *, *>,
    val changed: Int,
) : Function2<Any?, Any?, Any?> {
    /**
     * p1 must be a Composer and p2 an Int, otherwise the casts throw ClassCastException.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? =
        aucPickPaneRestart(state, text, pick, flag, onAction, onEdit, onSelect, onDone, onSort, content, changed, p1 as Composer, p2 as Int)
}
