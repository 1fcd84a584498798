/*
 * Renders one hero paperdoll equipment tile for a lazy-list index. It looks up the slot name in
 * items and that slot's data in eqMap, then forwards taps with both callbacks to
 * heroPaperdollHandleSlot.
 */
package ru.bradatro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import org.json.JSONObject

class HeroPaperdollItemContent(
    private val items: List<String>,
    private val eqMap: Map<String, EquipSlotData?>,
    private val activeSlotFilter: String?,
    private val onEquipClick: (JSONObject, String) -> Unit,
    private val onEmptySlotClick: (String, String) -> Unit
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val slot = items[index]
        val data = eqMap[slot]
        // Ring and amulet slots are flagged so that the tile can treat them differently.
        val isRing = slot.startsWith("RING") || slot.startsWith("AMULET")
        val selected = if (activeSlotFilter == null) {
            false
        } else {
            // The filter is matched against data.base when present, otherwise against the name
            // with trailing digits 1 to 4 stripped, so RING2 with no data matches a RING filter.
            activeSlotFilter == (data?.base ?: slot.trimEnd('1', '2', '3', '4'))
        }
        PaperdollSlotTile(data, slot, 31.dp, isRing, selected) { s ->
            handleSlot(onEquipClick, onEmptySlotClick, s)
        }
    }
}
