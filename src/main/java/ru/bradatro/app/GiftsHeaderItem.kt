/*
 * Draws the gift section header, with the count taken from the array's length each time it is
 * composed.
 */
package ru.bradatro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONArray

/**
 * Lazy list item for the «Подарки» section header with the gift count.
 */
internal class GiftsHeaderItem(
    private val gifts: JSONArray,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        WinSectionHeader("Подарки", gifts.length().toString())
    }
}
