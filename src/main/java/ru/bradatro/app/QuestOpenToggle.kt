/*
 * Tapping the open quest closes it; tapping another opens that one.
 */
package ru.bradatro.app

import androidx.compose.runtime.MutableState

fun toggleQuestOpen(q: Quest, state: MutableState<Int?>) {
    state.value = if (state.value == q.id) null else q.id
}
