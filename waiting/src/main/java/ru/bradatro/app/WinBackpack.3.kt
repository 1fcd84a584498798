/*
 * Draws a horizontal strip of combat pocket cells from a JSON array of item objects, and provides
 * a helper that hands a paperdoll slot to a save callback. CombatPocketsStrip first turns the
 * array into a list of objects. It then assigns each object to a 1-based cell number: explicit
 * slot numbers are used first, and the rest fill the gaps. Each cell is drawn as a clickable box
 * with an icon or initial, a quantity badge and a border chosen from its empty, highlighted and
 * carryable state. Callers get clicks back as either an item with its cell number or a bare cell
 * number.
 */
package ru.bradatro.app

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Bolt
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.HashMap
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

/**
 * Empty cells are drawn at 64dp and filled ones at 60dp, both inside 6dp padding; the icon box is
 * 36dp.
 */
private val BpPocketSlot = 64.dp
private val BpPocketSlotContent = 60.dp
private val BpPocketSlotIcon = 36.dp

// Сохраняет слот паперы: если данных нет, создаётся пустой слот без разблокировки.
private fun savePaperdollSlot(
    onSave: (EquipSlotData) -> Unit,
    current: EquipSlotData?,
    slotKey: String,
    slotType: String,
    slotLabel: String
) {
    // The key, type and label are used only when a new slot is built; a non-null current is
    // forwarded unchanged even if its own fields differ from them.
    onSave(
        current ?: EquipSlotData(
            slotKey = slotKey,
            slotType = slotType,
            slotLabel = slotLabel,
            unlock = null
        )
    )
}

// ══════════════════════════════════════════════════════════════════════════════
//  Бое-вой композабл: ряд «Карманы»
//  Рендерит массив pockets как LazyRow с пустыми ячейками.
//  highlight — номер слота кармана, подсвечивать при наведении снаряга.
//  onSlotSelected — вызывается когда игрок выбирает выделенную ячейку.
// ══════════════════════════════════════════════════════════════════════════════
@Composable
fun CombatPocketsStrip(
    pockets: JSONArray?,
    slotCount: Int,
    highlight: Int? = null,   // слот паперы-а, который сейчас кандидат
    label: String? = null,
    onItemClick: ((JSONObject, Int) -> Unit)? = null,
    onSlotSelected: ((Int) -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // Entries that are not JSON objects come back as null from optJSONObject and are dropped. The
    // list is recomputed only when a different pockets reference arrives, so changing the same
    // array in place does not refresh it.
    val items = remember(pockets) {
        if (pockets == null) emptyList()
        else List(pockets.length()) { idx -> pockets.optJSONObject(idx) }.filterNotNull()
    }
    // The cell count is never below the item count, so every parsed item gets a cell; for example,
    // slotCount 4 with 6 items gives 6 cells. If both are zero, nothing is drawn.
    val totalCells = max(slotCount, items.size)
    if (totalCells <= 0) return

    // Дедуплицированная карта slot_num→item — первый явный номер побеждает, дубликаты падают назад.
    val cells = remember(items, totalCells) {
        val map = HashMap<Int, JSONObject>()
        val unplaced = mutableListOf<JSONObject>()
        for (it in items) {
            val n = it.optInt("slot_num", 0)
            // A missing slot_num reads as 0 and falls outside 1..totalCells, so it goes to
            // unplaced, as do out-of-range numbers and any later item claiming a number already
            // taken.
            if (n in 1..totalCells && !map.containsKey(n)) map[n] = it else unplaced.add(it)
        }
        // Unplaced items take the lowest free numbers in list order. For example, with 4 cells, A
        // at 2, B at 2 and C with no number, A keeps 2, B goes to 1 and C to 3. Because totalCells
        // is at least the item count, a free cell is always found.
        var cur = 1
        for (it in unplaced) {
            while (cur <= totalCells && map.containsKey(cur)) cur++
            if (cur <= totalCells) { map[cur] = it; cur++ }
        }
        map
    }

    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(9.dp))
            .background(Color(0x77140D08))
            .border(0.9.dp, Color(0xFF563D21), RoundedCornerShape(9.dp))
            .padding(horizontal = 6.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Компактный бейн слева.
        Column(
            modifier = Modifier.padding(end = 2.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon(Icons.Rounded.Bolt, contentDescription = null,
                modifier = Modifier.size(13.dp), tint = WinTheme.goldTitle)
            // The counter shows the number of parsed items over the cell count, for example 3/5.
            Text("${items.size}/$totalCells", color = WinTheme.goldLight,
                fontSize = 8.5.sp, fontWeight = FontWeight.Bold, lineHeight = 9.sp)
        }
        LazyRow(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // LazyRow indices start at 0 but the cell map is keyed from 1, so cell idx reads map
            // entry idx+1.
            items(totalCells) { idx ->
                val slotIdx = idx + 1
                val itm = cells[slotIdx]
                val isEmpty = itm == null
                // A highlight number only takes effect on an empty cell with the same 1-based
                // number; a filled cell is never highlighted.
                val isHighlighted = highlight != null && slotIdx == highlight && isEmpty
                // optInt without a default yields 0 when quantity is absent, and empty cells count
                // as 1; either way no badge is shown, since the badge needs more than 1.
                val qty = itm?.optInt("quantity") ?: 1

                // Every cell runs its own endless pulse, with alpha going from 0.30 to 0.85 and
                // back over 640ms each way; only the overlay at the carryable highlight reads it.
                val ripple = rememberInfiniteTransition(label = "pkt_$idx")
                val rippleAlpha by ripple.animateFloat(
                    0.30f, 0.85f,
                    infiniteRepeatable(tween(640, easing = FastOutSlowInEasing), RepeatMode.Reverse),
                    label = "rip_$idx"
                )
                val targetShape = RoundedCornerShape(9.dp)
                // pocketCarryable is called without a label and returns false, so carryable is
                // false for every cell here.
                val carryable = pocketCarryable()
                val boxMod = Modifier
                    .padding(6.dp)
                    .size(if (itm == null) BpPocketSlot else BpPocketSlotContent)
                    .clip(targetShape)
                    .background(
                        if (isEmpty) SolidColor(Color(0x44897356))
                        else if (carryable) {
                            Brush.verticalGradient(listOf(Color(0x88331E10), Color(0x661B1209)))
                        } else SolidColor(Color(0x771A1209))
                    )
                    .then(when {
                        carryable -> Modifier
                        isEmpty && isHighlighted -> Modifier.border(2.dp, Color(0xFF55C44A), targetShape)
                        isEmpty -> Modifier.border(0.8.dp, Color(0x99B19562), targetShape)
                        else -> Modifier.border(0.82.dp, Color(0xFF6A5641), targetShape)
                    })
                    .clickable(enabled = !carryable &&
                        (onItemClick != null || (isEmpty && isHighlighted && onSlotSelected != null))) {
                        if (itm != null) onItemClick?.invoke(itm, slotIdx)
                        else if (isHighlighted) onSlotSelected?.invoke(slotIdx)
                    }

                Box(modifier = boxMod, contentAlignment = Alignment.Center) {
                    // Overlay манящей рамки для заблокированных слотов с активным перетаском.
                    if (isHighlighted && carryable) {
                        Box(modifier = Modifier
                            .matchParentSize()
                            .border(
                                2.dp,
                                Color(0xFF55C44A).copy(alpha = rippleAlpha),
                                targetShape
                            )
                        )
                    }
                    if (itm == null) {
                        // The plus sign marks the empty cell that the highlight points to; other
                        // empty cells show an empty text.
                        Text(if (isHighlighted) "+" else "",
                            color = WinTheme.goldLight.copy(alpha = 0.84f),
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Black)
                    } else {
                        // The name falls back to "Item", so the initial shown when there is no
                        // icon is at least I.
                        val name = itm.optString("item_name", "Item")
                        val icId = itm.optInt("item_icon_id", 0)
                        Box(
                            modifier = Modifier.size(BpPocketSlotIcon),
                            contentAlignment = Alignment.Center
                        ) {
                            // Only a positive icon id gets an image; 0, whether missing or set,
                            // shows the uppercase first letter of the name.
                            if (icId > 0) {
                                BindpointsIcon(iconId = icId, size = BpPocketSlotIcon, contentDescription = name)
                            } else {
                                Text(name.take(1).uppercase(), color = WinTheme.goldLight,
                                    fontSize = 10.sp, fontWeight = FontWeight.ExtraBold)
                            }
                        }
                        // The badge is aligned to the bottom-right corner of the cell box, over
                        // the icon.
                        if (qty > 1) {
                            Box(
                                modifier = Modifier.align(Alignment.BottomEnd)
                                    .background(Color(0xCC1A1409), RoundedCornerShape(5.dp))
                                    .border(0.8.dp, WinTheme.goldTitle, RoundedCornerShape(5.dp))
                                    .padding(horizontal = 4.5.dp, vertical = 1.dp)
                            ) {
                                Text("$qty", color = Color(0xFFFFD24A),
                                    fontSize = 8.8.sp, fontWeight = FontWeight.ExtraBold, lineHeight = 9.5.sp)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * The label is ignored and the result is always false.
 */
internal fun pocketCarryable(label: String? = null): Boolean = false
