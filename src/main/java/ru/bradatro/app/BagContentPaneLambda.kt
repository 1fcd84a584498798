/*
 * Renders the bag's content area as a column of four stacked parts: a horizontal tab strip, a
 * toolbar with search, a sort menu and a list/grid toggle, an optional row of chips for active
 * filters, and finally the items. All state comes in as MutableState holders owned by the caller,
 * and this pane only writes criteria into them (search text, sort key and direction, grid mode,
 * slot filter); it never filters or sorts `filtered` itself, it only displays it. Sort and view
 * choices are also saved to SharedPreferences under "bagSort", "bagSortAsc" and "bagGrid" as soon
 * as they change. Item rows and cells receive the sheet and action holders so that tapping an item
 * can open its detail sheet.
 */
package ru.bradatro.app

import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowDownward
import androidx.compose.material.icons.rounded.ArrowUpward
import androidx.compose.material.icons.rounded.GridView
import androidx.compose.material.icons.rounded.Sort
import androidx.compose.material.icons.rounded.SwapVert
import androidx.compose.material.icons.rounded.ViewList
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/** Bag content pane of the backpack screen: tabs, search/sort/view toolbar, active filter chips and the item list or grid. */
internal class BagContentPaneLambda(
    private val bagTabs: List<BagTabDef>,
    private val activeTabKey: String,
    private val external: MutableState<Boolean>,
    private val groupId: MutableIntState,
    private val filtered: List<JSONObject>,
    private val coroutineScope: CoroutineScope,
    private val stack: WinStack,
    private val slotFilter: MutableState<Pair<String, String>?>,
    private val targetPocketSlot: MutableState<Int?>,
    private val prefs: SharedPreferences,
    private val search: MutableState<String>,
    private val sortBy: MutableState<BagSort>,
    private val sortAsc: MutableState<Boolean>,
    private val sortMenuOpen: MutableState<Boolean>,
    private val gridMode: MutableState<Boolean>,
    private val sheetItem: MutableState<JSONObject?>,
    private val sheetFromEquip: MutableState<Boolean>,
    private val sheetFromPocket: MutableState<Boolean>,
    private val sheetSlotLabel: MutableState<String?>,
    private val confirmAct: MutableState<Triple<String, Int, String>?>,
    private val busy: MutableState<Boolean>,
    private val notice: MutableState<String?>,
    private val err: MutableState<String?>,
    private val data: MutableState<JSONObject?>,
) {
    /**
     * Declared as an extension on ColumnScope so that the empty state, grid and list can use
     * Modifier.weight(1f) to take all the height left below the toolbar and chips; `p` is the
     * horizontal padding shared by every row.
     */
    @Composable
    operator fun ColumnScope.invoke(p: Dp) {
        // вкладки сумки
        LazyRow(Modifier.fillMaxWidth().padding(top = 3.dp, bottom = 3.dp), contentPadding = PaddingValues(horizontal = p), horizontalArrangement = Arrangement.spacedBy(5.dp)) {
            // Tabs are keyed by their key string, so each tab item keeps its state by identity
            // rather than by position.
            items(bagTabs.size, key = { bagTabs[it].key }) { i ->
                BagTabItemContent(bagTabs, activeTabKey, external, groupId, slotFilter, targetPocketSlot)(this, i)
            }
        }

        // поиск + сортировка + вид (сетка/список)
        Row(Modifier.fillMaxWidth().padding(horizontal = p, vertical = 2.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
            // The search field takes all the width the two fixed 38 dp buttons leave over.
            WinSearch(search.value, { search.value = it }, "Поиск предмета…", modifier = Modifier.weight(1f))
            // сортировка: иконка-кнопка + выпадающее меню
            Box {
                // The sort button counts as active whenever the order differs from the default,
                // meaning any key other than ORD, or ORD descending; the chip row below uses the
                // same condition.
                val active = sortBy.value != BagSort.ORD || !sortAsc.value
                // иконка + направление сортировки
                Row(
                    Modifier.height(38.dp).clip(RoundedCornerShape(10.dp))
                        .background(if (active) Color(0x666E4C22) else Color(0xAA140E08))
                        .border(1.dp, if (active) LD.gold else Color(0xFF5A4024), RoundedCornerShape(10.dp))
                        .clickable { sortMenuOpen.value = true }.padding(horizontal = 8.dp),
                    verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(3.dp),
                ) {
                    Icon(Icons.Rounded.SwapVert, "Сортировка", modifier = Modifier.size(18.dp), tint = if (active) WinTheme.goldTitle else LD.gold)
                    // The arrow always shows the current direction, even for the default ORD
                    // ascending, but it is dimmed unless the sort is active.
                    Text(if (sortAsc.value) "↑" else "↓", color = if (active) WinTheme.goldTitle else LD.dim, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                }
                // Open state lives in sortMenuOpen, so the menu closes both on an outside tap and
                // after any item click.
                DropdownMenu(expanded = sortMenuOpen.value, onDismissRequest = { sortMenuOpen.value = false }, modifier = Modifier.background(LD.panelSolid).border(1.dp, Color(0xFF6A4D2A), RoundedCornerShape(8.dp))) {
                    // Every BagSort constant is listed in declaration order; only the current one
                    // gets a direction arrow and bold gold text.
                    for (k in BagSort.values()) {
                        // Picking the current key flips the direction; picking another key switches
                        // to it in its default direction. Both are saved. Example: from ORD
                        // ascending, tapping ORD gives ORD descending, which lights the button and
                        // shows the sort chip.
                        DropdownMenuItem(
                            leadingIcon = if (k == sortBy.value) ({ Icon(if (sortAsc.value) Icons.Rounded.ArrowUpward else Icons.Rounded.ArrowDownward, null, tint = WinTheme.goldTitle) })
                                          else ({ Icon(Icons.Rounded.Sort, k.label, tint = LD.dim) }),
                            text = { Text(k.label, color = if (k == sortBy.value) WinTheme.goldTitle else Color.Gray, fontWeight = if (k == sortBy.value) FontWeight.Bold else FontWeight.Normal) },
                            onClick = { backpackScreenPickSort(prefs, sortBy, sortAsc, sortMenuOpen, k) },
                        )
                    }
                }
            }
            // вид: список ↔ сетка
            Box(
                Modifier.size(38.dp).clip(RoundedCornerShape(10.dp)).background(Color(0xAA140E08))
                    .border(1.dp, Color(0xFF5A4024), RoundedCornerShape(10.dp))
                    .clickable { gridMode.value = !gridMode.value; prefs.edit().putBoolean("bagGrid", gridMode.value).apply() },
                contentAlignment = Alignment.Center,
            ) {
                // The icon shows the mode a tap would switch to, so grid mode shows the list icon.
                Icon(if (gridMode.value) Icons.Rounded.ViewList else Icons.Rounded.GridView, if (gridMode.value) "Список" else "Сетка", modifier = Modifier.size(19.dp), tint = LD.gold)
            }
        }

        // строка активных фильтров — чипы с крестиком для сброса
        if (slotFilter.value != null || sortBy.value != BagSort.ORD || !sortAsc.value) {
            // The row appears only when there is something to reset: a slot filter, a non-default
            // sort, or both.
            Row(Modifier.fillMaxWidth().padding(horizontal = p, vertical = 2.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                // The chip text is the second element of the filter pair; tapping it clears
                // targetPocketSlot together with slotFilter.
                slotFilter.value?.let { WinChip(it.second + "  ✕", on = true) { slotFilter.value = null; targetPocketSlot.value = null } }
                if (sortBy.value != BagSort.ORD || !sortAsc.value)
                    // Resetting restores ORD ascending in both state and preferences, which hides
                    // this chip and, with no slot filter set, the whole row.
                    WinChip(sortBy.value.label + " " + (if (sortAsc.value) "↑" else "↓") + "  ✕", on = false) { sortBy.value = BagSort.ORD; sortAsc.value = true; prefs.edit().putString("bagSort", "ord").putBoolean("bagSortAsc", true).apply() }
            }
        }

        // The empty state takes the same weighted area as the list, so the toolbar stays where it
        // is.
        if (filtered.isEmpty()) {
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                // Precedence is slot filter, then search text, then the generic text; a slot
                // filter combined with a search still shows the slot message.
                val msg = when {
                    // The `!!` holds because the branch condition has just checked for null.
                    slotFilter.value != null -> "Нет подходящих предметов для «${slotFilter.value!!.second}»"
                    search.value.isNotBlank() -> "По запросу «${search.value}» ничего не найдено"
                    else -> "В этом разделе пока нет предметов"
                }
                // The same empty-state message is used for both list and grid mode.
                WinEmpty("🎒", "Пусто", msg)
            }
        } else if (gridMode.value) {
            // плотная сетка
            LazyVerticalGrid(
                columns = GridCells.Adaptive(minSize = 64.dp),
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentPadding = PaddingValues(horizontal = p, vertical = 5.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Adaptive columns fit as many cells of at least 64 dp as the width allows: with
                // 300 dp of content and 6 dp gaps, four fit (4·64+3·6=274) but five do not (344).
                // Items are keyed by their numeric "id", so scroll position follows the item
                // across sort and filter changes.
                items(filtered.size, key = { filtered[it].optInt("id") }) { i ->
                    BagGridItemContent(filtered, sheetItem, sheetFromEquip, sheetFromPocket, sheetSlotLabel)(this, i)
                }
            }
        } else {
            LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth(), contentPadding = PaddingValues(horizontal = p, vertical = 5.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // List rows also receive the coroutine scope, window stack, confirmation, busy,
                // notice, error and data holders, while grid cells get only the sheet state.
                items(filtered.size, key = { filtered[it].optInt("id") }) { i ->
                    BagLazyItemContent(
                        filtered, sheetItem, sheetFromEquip, sheetFromPocket, sheetSlotLabel,
                        coroutineScope, external, groupId, stack, confirmAct,
                        targetPocketSlot, busy, notice, err, data
                    )(this, i)
                }
            }
        }
    }
}

/** The pane as the composable BackpackBoxContent draws with its padding. */
internal fun BagContentPane(
    bagTabs: List<BagTabDef>, activeTabKey: String, external: MutableState<Boolean>, groupId: MutableIntState,
    filtered: List<JSONObject>, scope: CoroutineScope, stack: WinStack,
    slotFilter: MutableState<Pair<String, String>?>, targetPocketSlot: MutableState<Int?>, prefs: SharedPreferences,
    search: MutableState<String>, sortBy: MutableState<BagSort>, sortAsc: MutableState<Boolean>,
    sortMenuOpen: MutableState<Boolean>, gridMode: MutableState<Boolean>, sheetItem: MutableState<JSONObject?>,
    sheetFromEquip: MutableState<Boolean>, sheetFromPocket: MutableState<Boolean>, sheetSlotLabel: MutableState<String?>,
    confirmAct: MutableState<Triple<String, Int, String>?>, busy: MutableState<Boolean>,
    notice: MutableState<String?>, err: MutableState<String?>, data: MutableState<JSONObject?>,
): @Composable ColumnScope.(Dp) -> Unit {
    val pane = BagContentPaneLambda(
        bagTabs, activeTabKey, external, groupId, filtered, scope, stack, slotFilter, targetPocketSlot, prefs,
        search, sortBy, sortAsc, sortMenuOpen, gridMode, sheetItem, sheetFromEquip, sheetFromPocket,
        sheetSlotLabel, confirmAct, busy, notice, err, data,
    )
    return { p -> with(pane) { invoke(p) } }
}
