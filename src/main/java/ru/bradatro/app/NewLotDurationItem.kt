/*
 * Renders one duration as a chip, marked selected when its id equals durState.
 */
package ru.bradatro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

@Composable
internal fun LazyItemScope.NewLotDurationItem(
    index: Int,
    items: List<ADur>,
    durState: MutableIntState
) {
    val dur = items[index]
    val selected = durState.intValue == dur.id
    // A click writes this id into the int state that every duration chip reads.
    Chip(dur.title, selected, false) { durState.intValue = dur.id }
}
