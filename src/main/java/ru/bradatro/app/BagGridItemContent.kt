/*
 * Renders one entry of a lazy grid as a tile. For an index it looks up the JSONObject and passes
 * it, with the four shared MutableState holders, to BagGridTile and its OpenItemSheetAction.
 */
package ru.bradatro.app

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.json.JSONObject

/**
 * The MutableState fields belong to the caller and are only passed on, so any change made through
 * them is visible to the caller.
 */
internal class BagGridItemContent(
    private val items: List<JSONObject>,
    private val sheetItem: MutableState<JSONObject?>,
    private val sheetFromEquip: MutableState<Boolean>,
    private val sheetFromPocket: MutableState<Boolean>,
    private val sheetSlotLabel: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // index must lie within items, or List.get throws IndexOutOfBoundsException.
        val item = items[index]
        BagGridTile(
            obj = item,
            // The click handler is kept for as long as the item stays the same.
            onClick = remember(item) {
                OpenItemSheetAction(
                    item,
                    sheetItem,
                    sheetFromEquip,
                    sheetFromPocket,
                    sheetSlotLabel,
                )
            },
        )
    }
}
