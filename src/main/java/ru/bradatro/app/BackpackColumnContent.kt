/*
 * Renders the backpack column from one JSON snapshot, or a loading/error placeholder with a retry
 * callback while that snapshot is null. From the snapshot it reads the equipped rows, combat
 * pockets and bag items, filters and sorts the items, and hands everything to BagContentPane and
 * BackpackBoxContent inside a weighted box. The top-level tap handlers share the same MutableState
 * objects. The sheet states open an item card. slotFilter, targetPocketSlot, external and groupId
 * drive which bag items the pane shows.
 */
package ru.bradatro.app

import android.content.SharedPreferences
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray
import org.json.JSONObject

/** Тело колонки с рюкзаком; [WinScaffold] передаёт внутренний [ColumnScope] для weight. */
internal class BackpackColumnContent(
    private val d: JSONObject?,
    private val err: MutableState<String?>,
    private val tick: MutableIntState,
    private val search: MutableState<String>,
    private val slotFilter: MutableState<Pair<String, String>?>,
    private val sortBy: MutableState<BagSort>,
    private val sortAsc: MutableState<Boolean>,
    private val bagTabs: List<BagTabDef>,
    private val activeTabKey: String,
    private val external: MutableState<Boolean>,
    private val groupId: MutableIntState,
    private val scope: CoroutineScope,
    private val stack: WinStack,
    private val targetPocketSlot: MutableState<Int?>,
    private val prefs: SharedPreferences,
    private val sortMenuOpen: MutableState<Boolean>,
    private val gridMode: MutableState<Boolean>,
    private val sheetItem: MutableState<JSONObject?>,
    private val sheetFromEquip: MutableState<Boolean>,
    private val sheetFromPocket: MutableState<Boolean>,
    private val sheetSlotLabel: MutableState<String?>,
    private val confirmAct: MutableState<Triple<String, Int, String>?>,
    private val busy: MutableState<Boolean>,
    private val notice: MutableState<String?>,
    private val data: MutableState<JSONObject?>,
    private val dollJson: String,
    private val dollExpanded: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scaffold: ColumnScope) {
        if (d == null) {
            // The retry callback only increments tick; any reload depends on whatever observes
            // that counter.
            WinCenterLoad(err.value) { tick.intValue++ }
            return
        }
        val uid = d.optInt("uid")
        val equipped = d.optJSONArray("equipped") ?: JSONArray()
        val pockets = d.optJSONArray("pockets") ?: JSONArray()
        // Without a pockets_max key the limit equals the pockets already present, so three pockets
        // give a maximum of three.
        val pocketsMax = d.optInt("pockets_max", pockets.length())
        // «сколько лежит в кукле» на тайле
        val onBodyCount = remember(equipped) {
            var n = 0
            for (i in 0 until equipped.length()) {
                val row = equipped.optJSONObject(i) ?: continue
                // Rows whose item is JSON null are empty slots and are not counted.
                if (row.isNull("item")) continue
                val item = row.optJSONObject("item")
                // Ghost entries of two-handed items are skipped, so a two-handed weapon spread
                // over two rows counts once. A two-handed sword, its ghost and a helmet give 2.
                if (item == null || !item.optBoolean("two_handed_ghost")) n++
            }
            n
        }

        // ── фильтр/сортировка предметов ──────────────────────────
        val items = d.optJSONArray("items") ?: JSONArray()
        // The state values are read here so they can serve as remember keys; a change to any of
        // them recomputes the list.
        val searchV = search.value
        val slotFilterV = slotFilter.value
        val sortByV = sortBy.value
        val sortAscV = sortAsc.value
        // The items key compares the JSONArray instance, so a new snapshot array always re-filters
        // even when its contents are equal.
        val filtered = remember(items, searchV, slotFilterV, sortByV, sortAscV) {
            // A blank or whitespace-only query keeps every item; otherwise the match is a
            // case-insensitive substring of title.
            val q = search.value.trim().lowercase()
            val slotKey = slotFilter.value?.first
            sortBagItems(
                (0 until items.length()).mapNotNull { items.optJSONObject(it) }
                    .filter { q.isEmpty() || it.str("title").lowercase().contains(q) }
                    .filter { obj ->
                        slotKey == null || obj.str("equip_slot").ifBlank { obj.str("slot_id") }
                            .equals(slotKey, ignoreCase = true)
                    },
                sortBy.value,
                sortAsc.value,
            )
        }
        val contentPane = BagContentPane(
            bagTabs, activeTabKey, external, groupId, filtered, scope, stack, slotFilter,
            targetPocketSlot, prefs, search, sortBy, sortAsc, sortMenuOpen, gridMode,
            sheetItem, sheetFromEquip, sheetFromPocket, sheetSlotLabel, confirmAct,
            busy, notice, err, data,
        )
        BoxWithConstraints(
            modifier = with(scaffold) { Modifier.weight(1f) }.fillMaxWidth(),
        ) {
            BackpackBoxContent(
                uid, dollJson, equipped, d, pockets, pocketsMax, scope, external, groupId,
                stack, slotFilter, targetPocketSlot, busy, notice, err, sheetItem, data,
                sheetFromEquip, sheetFromPocket, sheetSlotLabel, contentPane,
                dollExpanded, onBodyCount,
            )
        }
    }
}

/** Тап по занятому слоту куклы: открывает карточку предмета. */
internal fun onEquipSlotTap(
    sheetItem: MutableState<JSONObject?>,
    sheetFromEquip: MutableState<Boolean>,
    sheetFromPocket: MutableState<Boolean>,
    sheetSlotLabel: MutableState<String?>,
    item: JSONObject,
    slotLabel: String,
) {
    sheetItem.value = item
    // Items from the doll open with fromEquip true and fromPocket false, which separates them from
    // pocket items.
    sheetFromEquip.value = true
    sheetFromPocket.value = false
    sheetSlotLabel.value = slotLabel
}

/** onEquipSlotTap for a slot the doll names later, as HeroPaperdoll's onEquipClick. */
internal fun onEquipSlotTap(
    sheetItem: MutableState<JSONObject?>,
    sheetFromEquip: MutableState<Boolean>,
    sheetFromPocket: MutableState<Boolean>,
    sheetSlotLabel: MutableState<String?>,
): (JSONObject, String) -> Unit = { item, label ->
    onEquipSlotTap(sheetItem, sheetFromEquip, sheetFromPocket, sheetSlotLabel, item, label)
}

/** Тап по пустому слоту куклы: включает/снимает фильтр сумки по этому слоту. */
internal fun onEmptyEquipSlotTap(
    targetPocketSlot: MutableState<Int?>,
    slotFilter: MutableState<Pair<String, String>?>,
    external: MutableState<Boolean>,
    groupId: MutableIntState,
    slotKey: String,
    slotLabel: String,
) {
    // Any doll-slot tap drops the pocket target, even when the tap only clears the filter.
    targetPocketSlot.value = null
    // A second tap on the same slot clears the filter. A tap on another slot replaces it and
    // switches the pane to internal group 2.
    if (slotFilter.value?.first == slotKey) {
        slotFilter.value = null
    } else {
        slotFilter.value = slotKey to slotLabel
        external.value = false
        groupId.intValue = 2
    }
}

/** onEmptyEquipSlotTap for a slot the doll names later, as HeroPaperdoll's onEmptySlotClick. */
internal fun onEmptyEquipSlotTap(
    targetPocketSlot: MutableState<Int?>,
    slotFilter: MutableState<Pair<String, String>?>,
    external: MutableState<Boolean>,
    groupId: MutableIntState,
): (String, String) -> Unit = { key, label ->
    onEmptyEquipSlotTap(targetPocketSlot, slotFilter, external, groupId, key, label)
}

/** Тап по занятому боевому карману: открывает карточку предмета. */
internal fun onFilledPocketTap(
    sheetItem: MutableState<JSONObject?>,
    sheetFromEquip: MutableState<Boolean>,
    sheetFromPocket: MutableState<Boolean>,
    sheetSlotLabel: MutableState<String?>,
    item: JSONObject,
    pocketIndex: Int,
) {
    sheetItem.value = item
    sheetFromEquip.value = true
    // Pocket items set both flags, so fromPocket is what distinguishes them from doll items.
    sheetFromPocket.value = true
    sheetSlotLabel.value = "Боевой карман #$pocketIndex"
}

/** onFilledPocketTap for a pocket the strip names later, as its onItemClick. */
internal fun onFilledPocketTap(
    sheetItem: MutableState<JSONObject?>,
    sheetFromEquip: MutableState<Boolean>,
    sheetFromPocket: MutableState<Boolean>,
    sheetSlotLabel: MutableState<String?>,
): (JSONObject, Int) -> Unit = { item, n ->
    onFilledPocketTap(sheetItem, sheetFromEquip, sheetFromPocket, sheetSlotLabel, item, n)
}

/** Тап по пустому карману: повторный тап по тому же карману снимает фильтр. */
internal fun onEmptyPocketTap(
    slotFilter: MutableState<Pair<String, String>?>,
    targetPocketSlot: MutableState<Int?>,
    external: MutableState<Boolean>,
    groupId: MutableIntState,
    pocketIndex: Int,
) {
    // Only a repeat tap on the currently targeted pocket clears the filter. For example, tapping
    // pocket 2 targets it, tapping 2 again clears it, and tapping 3 retargets to 3.
    if (slotFilter.value?.first == "EFFECT") {
        val target = targetPocketSlot.value
        if (target != null && target == pocketIndex) {
            slotFilter.value = null
            targetPocketSlot.value = null
            return
        }
    }
    targetPocketSlot.value = pocketIndex
    slotFilter.value = "EFFECT" to "Карман #$pocketIndex"
    external.value = false
    // Pocket filtering uses group 1, while doll-slot filtering uses group 2.
    groupId.intValue = 1
}

/** onEmptyPocketTap for a pocket the strip names later, as its onSlotSelected. */
internal fun onEmptyPocketTap(
    slotFilter: MutableState<Pair<String, String>?>,
    targetPocketSlot: MutableState<Int?>,
    external: MutableState<Boolean>,
    groupId: MutableIntState,
): (Int) -> Unit = { n -> onEmptyPocketTap(slotFilter, targetPocketSlot, external, groupId, n) }
