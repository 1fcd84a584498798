/*
 * Builds an ordered map keyed by slot name from an equipment JSON array, giving each slot a base
 * group and an optional item object. Two lookup tables then serve display. slotShortName matches
 * the exact slot key: numbered variants share one label, and unknown keys are cut to their first
 * five characters. slotPlaceholderIcon matches the digit-free base, so RING1 and RING2 share one
 * icon, and anything unmatched gets the Add icon.
 */
package ru.bradatro.app

import android.content.Context
import android.content.SharedPreferences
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
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccessibilityNew
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Bolt
import androidx.compose.material.icons.rounded.CardGiftcard
import androidx.compose.material.icons.rounded.Category
import androidx.compose.material.icons.rounded.Checkroom
import androidx.compose.material.icons.rounded.Colorize
import androidx.compose.material.icons.rounded.Diamond
import androidx.compose.material.icons.rounded.DirectionsRun
import androidx.compose.material.icons.rounded.ExpandLess
import androidx.compose.material.icons.rounded.Face
import androidx.compose.material.icons.rounded.Flag
import androidx.compose.material.icons.rounded.GpsFixed
import androidx.compose.material.icons.rounded.Handyman
import androidx.compose.material.icons.rounded.HorizontalRule
import androidx.compose.material.icons.rounded.Inventory2
import androidx.compose.material.icons.rounded.LocalFireDepartment
import androidx.compose.material.icons.rounded.MenuBook
import androidx.compose.material.icons.rounded.NorthEast
import androidx.compose.material.icons.rounded.PanTool
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.RadioButtonUnchecked
import androidx.compose.material.icons.rounded.Security
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.Toll
import androidx.compose.material.icons.rounded.Work
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.HashMap
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** One slot of the doll as the server's "equipped" row gives it; item is null for an empty slot. */
data class EquipSlotData(val slot: String, val base: String, val label: String, val item: JSONObject?)

/** JSONArray → map slot → данные. */
private fun parseEquipMap(arr: JSONArray?): Map<String, EquipSlotData> {
    // A null array gives an empty map rather than failing.
    if (arr == null) return emptyMap()
    // LinkedHashMap keeps the slots in array order. If a slot repeats, the later entry replaces
    // the value but keeps the first position.
    val m = LinkedHashMap<String, EquipSlotData>()
    for (i in 0 until arr.length()) {
        // Entries that are not JSON objects are skipped.
        val eq = arr.optJSONObject(i) ?: continue
        val slot = str(eq, "slot")
        // Entries with an empty slot name are dropped, since the slot is the map key.
        if (slot.isEmpty()) continue
        // With no base given, trailing digits 1–4 are stripped from the slot, so "BELT2" becomes
        // "BELT" and "ARK3" becomes "ARK". This matches the keys slotPlaceholderIcon expects.
        val base = str(eq, "base").ifBlank { slot.trimEnd('1', '2', '3', '4') }
        // An explicit JSON null or a missing "item" yields null, which marks the slot as empty.
        val item = if (eq.isNull("item")) null else eq.optJSONObject("item")
        // The slot name is passed as the third argument for the label.
        m[slot] = EquipSlotData(slot, base, str(eq, "label", slot), item)
    }
    return m
}

/** Короткая метка слота (по имени слота). */
private fun slotShortName(slot: String): String = when (slot) {
    "HEAD" -> "Шлем"
    "BODY" -> "Кираса"
    "FOOT" -> "Сапоги"
    "ARMOR" -> "Доспех"
    "GLOVE" -> "Перч."
    "SHOULDER" -> "Плечи"
    "BELT1", "BELT2" -> "Пояс"
    "LEG" -> "Поножи"
    "AMULET1", "AMULET2" -> "Амулет"
    "RING1", "RING2" -> "Кольцо"
    "ARK1", "ARK2", "ARK3", "ARK4" -> "Аркат"
    "ACCESSORY1", "ACCESSORY2" -> "Аксесс."
    "RHAND" -> "Оруж."
    "LHAND" -> "Щит"
    "BOW" -> "Лук"
    "BANNER" -> "Знамя"
    "PR_BAG" -> "Профа"
    "QUIVER" -> "Колчан"
    "BANGLE" -> "Брасл."
    else -> slot.take(5)
}

/** Placeholder-иконка для пустого слота (по base). */
private fun slotPlaceholderIcon(base: String): ImageVector = when (base) {
    "HEAD" -> Icons.Rounded.Face
    "BODY", "ARMOR" -> Icons.Rounded.Checkroom
    "FOOT" -> Icons.Rounded.DirectionsRun
    "GLOVE" -> Icons.Rounded.PanTool
    "SHOULDER" -> Icons.Rounded.Security
    "BELT" -> Icons.Rounded.HorizontalRule
    "LEG" -> Icons.Rounded.AccessibilityNew
    "AMULET" -> Icons.Rounded.Diamond
    "RING" -> Icons.Rounded.RadioButtonUnchecked
    "ARK" -> Icons.Rounded.Star
    "ACCESSORY" -> Icons.Rounded.AutoAwesome
    "LHAND" -> Icons.Rounded.Shield
    "RHAND" -> Icons.Rounded.Colorize
    "BOW" -> Icons.Rounded.GpsFixed
    "BANNER" -> Icons.Rounded.Flag
    "PR_BAG" -> Icons.Rounded.Work
    "QUIVER" -> Icons.Rounded.NorthEast
    "BANGLE" -> Icons.Rounded.Toll
    else -> Icons.Rounded.Add
}

/*
 * Draws one equipment slot of a paperdoll as a square tile, either filled from an item object or
 * as an empty placeholder. When data is null, the slot key, base and label are derived from the
 * slot string. A click always hands the caller an EquipSlotData, and for an empty slot it builds
 * one with a null item. Filled tiles layer the item image, a "+toch" badge, a small dot marker and
 * a durability bar. Empty tiles show a placeholder icon and, outside compact mode, a short label.
 */
/** Тайл паперкуклы: один слот экипировки с картинкой предмета, маркером
 *  заточки, полосой прочности или заглушкой с иконкой и подписью слота. */
@Composable
internal fun PaperdollSlotTile(
    data: EquipSlotData?,
    slot: String,
    size: Dp = 36.dp,
    compact: Boolean = false,
    selected: Boolean = false,
    onClick: (EquipSlotData) -> Unit,
) {
    // Для пустого слота slot/base/label выводятся из имени слота.
    val realSlot = data?.slot ?: slot
    // Trailing digits 1 to 4 are all stripped, so "ring2" gives the base "ring" and "x12" gives
    // "x". The base picks the placeholder icon.
    val realBase = data?.base ?: slot.trimEnd('1', '2', '3', '4')
    val shortName = data?.label ?: slotShortName(realSlot)
    val item = data?.item
    // A ghost item is drawn at 45% alpha in both its border and its image.
    val ghost = item?.optBoolean("two_handed_ghost") == true
    val qc = if (item != null) winQColor(str(item, "color")) else Color(0xFF4E3820)
    val cardShape = RoundedCornerShape(if (compact) 7.dp else 8.dp)
    // Selection overrides the item colour, and the item colour overrides the plain empty-slot
    // border.
    val borderColor = when {
        selected -> WinTheme.goldTitle
        item != null -> qc.copy(alpha = if (ghost) 0.45f else 0.9f)
        else -> Color(0xFF4F3922)
    }
    // Remembering the lambda keeps one instance across recompositions until the handler or any
    // slot value changes, so clickable is not handed a new callback each time.
    val onTileClick = remember(onClick, data, realSlot, realBase, shortName) {
        { onClick(data ?: EquipSlotData(realSlot, realBase, shortName, null)) }
    }
    val bgBrush = if (item != null)
        Brush.radialGradient(listOf(Color(0xFF45311D), Color(0xFF160F09)))
    else
        Brush.verticalGradient(listOf(Color(0xCC22170E), Color(0xCC140D07)))
    // A thicker border marks tiles that are selected or hold an item; the Double is turned into Dp
    // below.
    val borderW = if (selected || item != null) 1.25 else 0.9
    Box(modifier = Modifier
        .size(size)
        .clip(cardShape)
        .background(bgBrush)
        .border(borderW.dp, borderColor, cardShape)
        .clickable(onClick = onTileClick),
            contentAlignment = Alignment.Center) {
        if (item != null) {
            val img = str(item, "img")
            if (img.isNotBlank())
                // The image is 5dp smaller than the tile, so the border stays visible around it.
                NetImage(img, modifier = Modifier.size(size - 5.dp)
                    .alpha(if (ghost) 0.45f else 1f))
            val toch = item.optInt("toch")
            // optInt returns 0 for a missing key, so the badge appears only for a positive toch
            // value.
            if (toch > 0) Text("+$toch", color = WinTheme.goldTitle,
                fontSize = if (compact) 7.sp else 8.sp, fontWeight = FontWeight.ExtraBold,
                modifier = Modifier.align(Alignment.TopStart)
                    .clip(RoundedCornerShape(bottomEnd = 4.dp))
                    .background(Color(0xCC120B06)).padding(horizontal = 2.dp))
            // Маркер заточки/ремонта: круг 5×5 в правом верхнем углу.
            if (item.optInt("enchant") > 0 || item.optInt("oprava") > 0)
                Box(modifier = Modifier.align(Alignment.TopEnd).padding(2.dp)
                    .size(5.dp).clip(CircleShape)
                    .background(Color(0xFF66E2FF)))
            // Полоса прочности под предметом: >50% зелёный, >25% жёлтый,
            // ≤25% красный.
            val durMax = item.optInt("dur_max")
            if (durMax > 0) {
                // The durMax > 0 check above rules out division by zero, and the clamp covers dur
                // values above max or below zero. For example, dur 30 with durMax 120 gives 0.25,
                // which is not above 0.25, so the bar turns red.
                val frac = (item.optInt("dur").toFloat() / durMax).coerceIn(0f, 1f)
                val durColor = when {
                    frac > 0.5f -> WinTheme.okGreen
                    frac > 0.25f -> WinTheme.warnAmber
                    else -> WinTheme.danger
                }
                Box(modifier = Modifier.align(Alignment.BottomCenter)
                    .fillMaxWidth().height(2.dp).background(Color(0xAA100A05))) {
                    // The inner bar fills frac of the track's width, on a dark 2dp track.
                    Box(modifier = Modifier.fillMaxHeight().fillMaxWidth(frac)
                        .background(durColor))
                }
            }
        } else {
            // Заглушка: иконка типа слота + короткое имя. В compact-режиме
            // текстовой метки нет — она всё равно обрезалась бы до
            // неразличимой, а иконка типа читается.
            Column(horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center) {
                Icon(slotPlaceholderIcon(realBase), contentDescription = shortName,
                    tint = if (selected) WinTheme.goldTitle else Color(0xFF7D6140),
                    modifier = Modifier.size(if (compact) 13.dp else 14.dp))
                // The visible label always comes from slotShortName(realSlot), while a label from
                // data reaches only the icon's content description.
                if (!compact) Text(slotShortName(realSlot),
                    color = if (selected) WinTheme.goldLight else Color(0xFF8C7050),
                    fontSize = 6.5.sp, lineHeight = 7.sp, maxLines = 1,
                    overflow = TextOverflow.Clip, softWrap = false)
            }
        }
    }
}

/*
 * Draws a horizontal strip of combat pocket cells from a JSON array of item objects.
 * CombatPocketsStrip first turns the array into a list of objects. It then assigns each object to a 1-based cell number: explicit
 * slot numbers are used first, and the rest fill the gaps. Each cell is drawn by
 * CombatPocketsStripItem: the item's image and count, or the empty cell's number. Callers get clicks back as either an item with its cell number or a bare cell
 * number.
 */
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
        for (item in items) {
            val n = item.optInt("slot_num", 0)
            // A missing slot_num reads as 0 and falls outside 1..totalCells, so it goes to
            // unplaced, as do out-of-range numbers and any later item claiming a number already
            // taken.
            if (n in 1..totalCells && !map.containsKey(n)) map[n] = item else unplaced.add(item)
        }
        // Unplaced items take the lowest free numbers in list order. For example, with 4 cells, A
        // at 2, B at 2 and C with no number, A keeps 2, B goes to 1 and C to 3. Because totalCells
        // is at least the item count, a free cell is always found.
        var cur = 1
        for (item in unplaced) {
            while (cur <= totalCells && map.containsKey(cur)) cur++
            if (cur <= totalCells) { map[cur] = item; cur++ }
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
                CombatPocketsStripItem(cells, highlight, label, onItemClick, onSlotSelected)(this, idx)
            }
        }
    }
}

/**
 * The label is ignored and the result is always false.
 */
internal fun pocketCarryable(label: String? = null): Boolean = false

/*
 * Draws a hero's equipment paperdoll: equipped items in side columns around a head tile and the
 * hero figure, with accessory slots in a scrolling row below and combat pockets under that.
 * parseEquipMap turns the server's equipment array into a map keyed by slot name, and
 * HeroPaperdoll reads every tile from that one map. PaperdollSlotTile renders each slot and
 * reports clicks back through handleSlot or HeroPaperdollItemContent. From there they reach the caller's
 * onEquipClick or onEmptySlotClick callbacks, and selection is shown by comparing each slot's base
 * name with selectedSlot.
 */
/**
 * The HP header row, style toggle and collapse button appear only when the related value or
 * callback is supplied. selectedSlot highlights a tile by base slot name, and selectedPocket is
 * passed on to the combat pocket strip.
 */
@Composable
fun HeroPaperdoll(
    heroId: Int,
    dollJson: String,
    equipArray: JSONArray,
    hp: Int,
    maxHp: Int,
    mp: Int,
    maxMp: Int,
    pockets: JSONArray? = null,
    pocketCount: Int = 0,
    styled: Boolean? = null,
    selectedSlot: String? = null,
    selectedPocket: Int? = null,
    compact: Boolean = false,
    onStyleClick: (() -> Unit)? = null,
    onCollapseClick: (() -> Unit)? = null,
    onEquipClick: (JSONObject, String) -> Unit,
    onEmptySlotClick: ((String, String) -> Unit)? = null,
    onPocketEquipClick: ((JSONObject, Int) -> Unit)? = null,
    onPocketClick: ((Int) -> Unit)? = null
) {
    // Sends slots holding an item to onEquipClick, and empty ones to onEmptySlotClick, each with
    // the slot's label.
    fun handleSlot(data: EquipSlotData) = handleSlot(onEquipClick, onEmptySlotClick, data)

    // Parsing is remembered against equipArray, so the map is rebuilt only when that argument
    // changes, not on every recomposition.
    val equips = remember(equipArray) { parseEquipMap(equipArray) }
    val leftSlots = remember { listOf("SHOULDER", "RHAND", "ARMOR", "BODY", "BOW") }
    val rightSlots = remember { listOf("GLOVE", "LHAND", "LEG", "FOOT", "BANNER") }
    // The fixed accessory slots are always listed, while ARK1 to ARK4 are appended only when
    // present; for example, an equipped ARK2 alone adds just "ARK2" after "PR_BAG".
    val pocketSlots = remember(equips) {
        mutableListOf("RING1", "RING2", "AMULET1", "AMULET2", "BELT1", "BELT2", "ACCESSORY1", "ACCESSORY2", "QUIVER", "BANGLE", "PR_BAG").apply {
            (1..4).map { "ARK$it" }.filter { equips.containsKey(it) }.forEach { add(it) }
        }
    }
    
    // Outer horizontal padding goes on first, then the rounded gradient frame, then the inner
    // padding set up next.
    val outerModifier = Modifier.fillMaxWidth().padding(horizontal = if (compact) 6.dp else 10.dp, vertical = 2.dp)
    val frameModifier = Modifier
        .clip(RoundedCornerShape(13.dp))
        .background(Brush.verticalGradient(listOf(Color(0xFF2B1F14), Color(0xFF19110A))))
        .border(1.dp, Color(0xFF664928), RoundedCornerShape(13.dp))
    
    // Padding added after the frame sits inside the border, keeping slots off the edge.
    val composedModifier = outerModifier.then(frameModifier).padding(horizontal = 7.dp, vertical = 5.dp)

    Column(
        modifier = composedModifier,
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(5.dp)
    ) {
        // The header row is skipped entirely when there is no HP to show and neither button
        // callback is given.
        if (maxHp > 0 || onStyleClick != null || onCollapseClick != null) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                // The style toggle needs both the callback and a known styled state; it is
                // highlighted in gold when styled is true.
                if (onStyleClick != null && styled != null) {
                    Box(
                        Modifier.size(24.dp).clip(RoundedCornerShape(6.dp)).background(if (styled) Color(0x55755426) else Color(0x44140D07)).border(0.9.dp, if (styled) LD.gold else Color(0xFF4F3922), RoundedCornerShape(6.dp)).clickable(onClick = onStyleClick),
                        contentAlignment = Alignment.Center
                    ) {
                        val label = if (styled) "Стиль" else "Доспехи"
                        val iconTint = if (styled) WinTheme.goldTitle else LD.dim
                        Icon(imageVector = Icons.Rounded.Checkroom, contentDescription = label, modifier = Modifier.size(14.dp), tint = iconTint)
                    }
                }
                // The mana bar appears only alongside the HP bar, so a hero with maxHp 0 never
                // shows mana.
                if (maxHp > 0) MiniVitalBar(hp, maxHp, LD.hp, Modifier.weight(1f))
                if (maxHp > 0 && maxMp > 0) MiniVitalBar(mp, maxMp, LD.mp, Modifier.weight(0.85f))
                // With no HP bar, this weighted spacer pushes the collapse button to the right
                // edge.
                if (maxHp <= 0) Spacer(Modifier.weight(1f))
                if (onCollapseClick != null) {
                    Box(Modifier.size(24.dp).clip(RoundedCornerShape(6.dp)).background(Color(0x44140D07)).border(0.9.dp, Color(0xFF4F3922), RoundedCornerShape(6.dp)).clickable(onClick = onCollapseClick), contentAlignment = Alignment.Center) {
                        Icon(imageVector = Icons.Rounded.ExpandLess, contentDescription = "Свернуть", modifier = Modifier.size(16.dp), tint = LD.dim)
                    }
                }
            }
        }

        // Left slots + head and doll + right slots
        Row(
            modifier = Modifier.widthIn(max = 264.dp).fillMaxWidth().height(186.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(5.dp)
        ) {
            // Left Slots
            Column(
                Modifier.fillMaxHeight(),
                verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Each side column spreads its five tiles evenly across the fixed 186dp height.
                leftSlots.forEach { slot ->
                    val data = equips[slot]
                    val isSelected = selectedSlot == (data?.base ?: slot)
                    PaperdollSlotTile(data, slot, 34.dp, selected = isSelected, onClick = ::handleSlot)
                }
            }

            // Central Column: Head + Doll
            Column(
                modifier = Modifier.weight(1f).fillMaxHeight(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(3.dp)
            ) {
                // The head tile is slightly smaller than the side tiles so the figure below gets
                // the remaining height through weight.
                PaperdollSlotTile(equips["HEAD"], "HEAD", 32.dp, selected = selectedSlot == "HEAD", onClick = ::handleSlot)
                HeroDollView(heroId, dollJson, modifier = Modifier.weight(1f).fillMaxWidth())
            }

            // Right Slots
            Column(
                Modifier.fillMaxHeight(),
                verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Mirrors the left column for the right-hand slot list.
                rightSlots.forEach { slot ->
                    val data = equips[slot]
                    val isSelected = selectedSlot == (data?.base ?: slot)
                    PaperdollSlotTile(data, slot, 34.dp, selected = isSelected, onClick = ::handleSlot)
                }
            }

        }

        // Pocket slots row, then combat pockets
        LazyRow(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // Slot names are used as lazy keys, so they must be unique, as the fixed names plus
            // ARK1 to ARK4 are.
            items(pocketSlots.size, key = { pocketSlots[it] }) { i ->
                HeroPaperdollItemContent(pocketSlots, equips, selectedSlot, onEquipClick, onEmptySlotClick ?: { _, _ -> })(this, i)
            }
        }
        // A null pockets array counts as length 0, so the strip appears only when pocketCount is
        // positive or the array has entries.
        if (pocketCount > 0 || (pockets?.length() ?: 0) > 0) CombatPocketsStrip(pockets, pocketCount, selectedPocket, selectedSlot, onPocketEquipClick, onPocketClick)
    }
}

/**
 * The hero's figure between the doll's slot columns. The game's picture of the hero is not drawn
 * here: a plain silhouette stands in for it, whatever the doll data passed as dollJson holds.
 */
@Composable
fun HeroDollView(heroId: Int, dollJson: String, modifier: Modifier = Modifier) {
    Box(modifier, contentAlignment = Alignment.Center) {
        Icon(Icons.Rounded.Person, contentDescription = null, tint = Color(0xFF7D6140), modifier = Modifier.fillMaxSize())
    }
}

/*
 * Supports a backpack and equipment screen: it routes a slot tap to an item or base callback,
 * draws a small filled bar for a current/max value, picks an icon for a bag group, and sorts bag
 * items held as JSONObject. The sort reads fields by key with optInt and optBoolean, so missing
 * keys count as zero or false.
 */
/**
 * Only one callback runs: onItem when the slot holds an item. Otherwise onBase runs with the base
 * value, and nothing happens if onBase is null.
 */
internal fun handleSlot(
    onItem: (JSONObject, String) -> Unit,
    onBase: ((String, String) -> Unit)?,
    data: EquipSlotData
) {
    if (data.item != null) onItem(data.item, data.label) else onBase?.invoke(data.base, data.label)
}

@Composable
private fun MiniVitalBar(current: Int, max: Int, color: Color, modifier: Modifier = Modifier) {
    // For example, 30 of 120 gives 0.25 and 150 of 120 is clamped to 1. If max is zero or
    // negative, the fill is 0, which avoids a division by zero.
    val frac = if (max > 0) (current.toFloat() / max).coerceIn(0f, 1f) else 0f
    Box(
        modifier
            .height(14.dp)
            .clip(RoundedCornerShape(4.dp))
            .background(Color(0xFF17100A))
            .border(0.7.dp, color.copy(alpha = 0.5f), RoundedCornerShape(4.dp)),
        contentAlignment = Alignment.Center
    ) {
        // The fill is drawn before the text so the label stays on top. It grows from the left edge
        // to the fraction of the bar's width.
        Box(Modifier.align(Alignment.CenterStart).fillMaxHeight().fillMaxWidth(frac).background(color.copy(alpha = 0.8f)))
        Text(
            "$current/$max",
            color = Color.White,
            fontSize = 9.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 10.sp,
            maxLines = 1,
        )
    }
}

/**
 * The external flag takes priority over any gid, and any gid not listed here falls back to the
 * Category icon.
 */
private fun bagGroupIcon(gid: Int, external: Boolean) = when {
    external -> Icons.Rounded.LocalFireDepartment
    gid == 2 -> Icons.Rounded.Shield
    gid == 1 -> Icons.Rounded.AutoAwesome
    gid == 3 -> Icons.Rounded.Inventory2
    gid == 4 -> Icons.Rounded.MenuBook
    gid == 6 -> Icons.Rounded.Diamond
    gid == 5 -> Icons.Rounded.CardGiftcard
    gid == 99 -> Icons.Rounded.Handyman
    else -> Icons.Rounded.Category
}

/** Сортировка рюкзака по выбранному полю и направлению. */
internal fun sortBagItems(list: List<JSONObject>, sort: BagSort, asc: Boolean): List<JSONObject> {
    // Empty and single-item lists are returned as the same instance, not a copy.
    if (list.size <= 1) return list
    val dir = if (asc) 1 else -1
    return list.sortedWith { ao, bo ->
        val cmp = when (sort) {
            BagSort.ORD -> ao.optInt("ord").compareTo(bo.optInt("ord")) * dir
            BagSort.NOWEIGHT -> {
                // Items with noweight set rank as 1, so ascending order puts them last. Ties fall
                // back to ord ascending, whichever direction was chosen.
                val aw = if (ao.optBoolean("noweight")) 1 else 0
                val bw = if (bo.optBoolean("noweight")) 1 else 0
                (aw.compareTo(bw) * dir)
                    .let { if (it != 0) it else ao.optInt("ord").compareTo(bo.optInt("ord")) }
            }
            BagSort.KIND -> {
                // пустой вид заменяется на kind_id; внутри вида — по названию
                val ak = ao.str("kind").lowercase().ifBlank { ao.optInt("kind_id").toString() }
                // A blank kind is replaced by kind_id as text, which compares as a string, so "10"
                // sorts before "9". Items of the same kind always compare by title ascending.
                val bk = bo.str("kind").lowercase().ifBlank { bo.optInt("kind_id").toString() }
                (ak.compareTo(bk) * dir).let {
                    if (it != 0) it else ao.str("title").lowercase().compareTo(bo.str("title").lowercase())
                }
            }
            BagSort.TITLE -> ao.str("title").lowercase().compareTo(bo.str("title").lowercase()) * dir
            BagSort.QUALITY -> (ao.optInt("quality").compareTo(bo.optInt("quality")) * dir)
                .let { if (it != 0) it else ao.str("title").lowercase().compareTo(bo.str("title").lowercase()) }
            BagSort.TTL -> {
                // с таймером — к началу, без таймера — по порядку рюкзака
                val at = ao.optInt("ttl")
                val bt = bo.optInt("ttl")
                when {
                    // Items with a positive ttl always come first in either direction, and only
                    // their order among themselves follows dir. For example, ttl 5 against ttl 0
                    // gives -1.
                    at > 0 && bt <= 0 -> -1
                    at <= 0 && bt > 0 -> 1
                    at > 0 && bt > 0 -> at.compareTo(bt) * dir
                    else -> ao.optInt("ord").compareTo(bo.optInt("ord"))
                }
            }
        }
        // The final tie-break on id ascending gives equal keys a fixed order.
        if (cmp != 0) cmp else ao.optInt("id").compareTo(bo.optInt("id")) // стабильность
    }
}

/*
 * Shows a player's backpack by loading its JSON from the server, either for one numbered item
 * group or for the battle backpack, and rendering it as a scaffold, an item action sheet and a
 * confirmation dialog. A LaunchedEffect fetches data whenever external, groupId or reloadTick
 * changes, and the subtitle, balance and tab list are then derived from that response; the body
 * is BackpackColumnContent, the doll and the bag. Sheet buttons call doAct, which sends the bag
 * action through backpackScreenDoAct, and its answer replaces data. Drop, and
 * put-on when the item asks for confirmation, first go through confirmAct, and the dialog then
 * calls doAct. All of this shares plain remembered state held by the composable.
 */
/** Экран рюкзака. */
@Composable
fun BackpackScreen(
    backpack: Win.Backpack,
    stack: WinStack,
    web: GameWeb,
    onBack: () -> Unit,
    onClose: () -> Unit,
) {
    val ctx = LocalContext.current
    // The preferences are only read here, to give the view and sort settings their starting
    // values.
    val prefs = remember {
        ctx.getSharedPreferences("ld", android.content.Context.MODE_PRIVATE)
    }
    // Keyed on backpack, so a new Win.Backpack resets this value; an initialTab of "battle" starts
    // on the battle load even without the external flag.
    val externalState = remember(backpack) {
        mutableStateOf(backpack.external || backpack.initialTab == "battle")
    }
    var external by externalState
    // Starts at 2, and after each non-external load it takes the server's "group" value.
    val groupIdState = remember(backpack) { mutableIntStateOf(2) }
    var groupId by groupIdState
    val dollOpenState = remember(backpack) { mutableStateOf(true) }
    // These settings are not keyed on backpack, so they survive a change of backpack within the
    // same composition.
    val gridModeState = remember { mutableStateOf(prefs.getBoolean("bagGrid", true)) }
    val sortState = remember {
        mutableStateOf(BagSort.fromKey(prefs.getString("bagSort", "ord")))
    }
    var sort by sortState
    // Must be built after sort, because its default comes from sort.defaultAsc when "bagSortAsc"
    // is not stored.
    val sortAscState = remember {
        mutableStateOf(prefs.getBoolean("bagSortAsc", sort.defaultAsc))
    }
    val showSortSheetState = remember { mutableStateOf(false) }
    var filterQuality by remember { mutableStateOf<String?>(null) }
    val targetPocketSlotState = remember { mutableStateOf<Int?>(null) }
    var targetPocketSlot by targetPocketSlotState
    val searchState = remember { mutableStateOf("") }
    val dataState = remember { mutableStateOf<JSONObject?>(null) }
    var data by dataState
    val errState = remember { mutableStateOf<String?>(null) }
    var err by errState
    val noticeState = remember { mutableStateOf<String?>(null) }
    var notice by noticeState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    // Only a change to this counter matters; onRefresh bumps it to rerun the load effect without
    // changing the tab.
    val reloadTickState = remember { mutableIntStateOf(0) }
    var reloadTick by reloadTickState
    val sheetItemState = remember { mutableStateOf<JSONObject?>(null) }
    var sheetItem by sheetItemState
    val sheetFromEquipState = remember { mutableStateOf(false) }
    var sheetFromEquip by sheetFromEquipState
    val sheetFromPocketState = remember { mutableStateOf(false) }
    var sheetFromPocket by sheetFromPocketState
    val sheetSlotLabelState = remember { mutableStateOf<String?>("") }
    var sheetSlotLabel by sheetSlotLabelState
    // Holds the action name, the item id and the message shown in the confirmation dialog.
    val confirmActState = remember { mutableStateOf<Triple<String, Int, String>?>(null) }
    var confirmAct by confirmActState
    // The bag filter set from the doll: a slot's base (or "EFFECT" for a pocket) and its label.
    val slotFilterState = remember { mutableStateOf<Pair<String, String>?>(null) }
    val scope = rememberCoroutineScope()

    // Загрузка при смене вкладки и по запросу перезагрузки.
    LaunchedEffect(external, groupId, reloadTick) {
        // Cleared first so an error from the previous tab is not shown while the new request runs.
        err = null
        val url = buildString {
            append("/api/m/backpack.php?")
            if (external) {
                append("external=1&")
            } else {
                append("group=$groupId&")
            }
        }
        runCatching { Net.getJson(url) }
            .onSuccess { res ->
                if (res.optBoolean("ok")) {
                    // data is replaced only on an ok response, so after a failure the previous
                    // contents stay on screen.
                    data = res
                    // groupId is a key of this effect, so a different group in the answer starts
                    // one more load; for example, asking for group=2 and getting group 5 reloads
                    // with group=5, while an equal value causes no restart.
                    if (!external) groupId = res.optInt("group", groupId)
                    err = jsonErr(res)
                } else {
                    // When the response is not ok and jsonErr gives nothing, this fixed text is
                    // used instead.
                    err = jsonErr(res) ?: "Не удалось загрузить рюкзак"
                }
            }
            .onFailure { e ->
                err = e.message ?: "Ошибка сети"
            }
    }

    // A local snapshot, so null checks hold and every derived value below reads the same response.
    val d = data
    // Parsed again only when a new response object arrives.
    val bal = remember(d) { parseMParts(d?.optJSONArray("balance")) }
    // "Ник [уровень] · Место: X / Y"; при max=0 хвост с местом опускается.
    val title = d?.let {
        val used = it.optInt("bag_used")
        val max = it.optInt("bag_max")
        val nick = "${str(it, "nick")} [${it.optInt("level")}]"
        if (max > 0) "$nick · Место: $used / $max" else nick
    }

    // Null when the response or its "doll" object is missing.
    val dollJson = remember(d) { d?.optJSONObject("doll")?.toString() }

    // Вкладки разделов рюкзака плюс боевой рюкзак в конце.
    val tabs = remember(d) {
        // Array entries that are not objects are skipped, and a blank group title becomes
        // "Раздел".
        val list: MutableList<BagTabDef> = ArrayList()
        val groups = d?.optJSONArray("groups")
        if (groups != null) {
            for (i in 0 until groups.length()) {
                val g = groups.optJSONObject(i) ?: continue
                val id = g.optInt("id")
                val groupTitle = str(g, "title").ifBlank { "Раздел" }
                // The "g_<id>" key uses the same format as activeTab below, so one of the tabs
                // matches the current group.
                list.add(BagTabDef("g_$id", id, false, groupTitle, bagGroupIcon(id, false), g.optInt("cnt")))
            }
        }
        // The battle tab is always added last, even before the first response arrives, in which
        // case its count is 0.
        list.add(
            BagTabDef("battle", 0, true, "Боевой", bagGroupIcon(0, true), d?.optInt("battle_cnt") ?: 0),
        )
        list
    }
    val activeTab = if (external) "battle" else "g_$groupId"

    // Uses the same URLs as the load effect but does not clear err and has no fallback message;
    // any exception leaves data and err as they were.
    fun reload() {
        scope.launch {
            val url = if (external) {
                "/api/m/backpack.php?external=1&"
            } else {
                "/api/m/backpack.php?group=$groupId&"
            }
            try {
                val res = Net.getJson(url)
                data = res
                // As in the effect, a changed group here also changes a key, so the effect loads
                // that group once more.
                if (!external) groupId = res.optInt("group", groupId)
                err = jsonErr(res)
            } catch (_: Throwable) {
            }
        }
    }

    /** Действие с предметом из листа: тот же запрос, что у карточек и куклы. */
    fun doAct(action: String, colId: Int, pocketSlot: Int? = null) = backpackScreenDoAct(
        scope, busyState, noticeState, errState, sheetItemState, externalState, groupIdState,
        stack, dataState, targetPocketSlotState, action, colId, pocketSlot,
    )

    // The sheet and dialog are stacked in this Box over the scaffold.
    Box(Modifier.fillMaxSize()) {
        // Errors reach the scaffold only once a response exists, so a failed first load shows no
        // error banner.
        WinScaffold(
            title = if (external) "Боевой рюкзак" else "Рюкзак",
            subtitle = title,
            canBack = stack.canBack,
            onBack = onBack,
            onClose = onClose,
            onRefresh = {
                reloadTick++
            },
            busy = busy,
            balance = bal,
            errText = if (d != null) err else null,
            onErrDismiss = { err = null },
            noticeText = notice,
            onNoticeDismiss = { notice = null },
        ) {
            // The body: the doll and the bag.
            BackpackColumnContent(
                d, errState, reloadTickState, searchState, slotFilterState, sortState, sortAscState,
                tabs, activeTab, externalState, groupIdState, scope, stack, targetPocketSlotState,
                prefs, showSortSheetState, gridModeState, sheetItemState, sheetFromEquipState,
                sheetFromPocketState, sheetSlotLabelState, confirmActState, busyState, noticeState,
                dataState, dollJson.orEmpty(), dollOpenState,
            )(this)
        }

        // The sheet is open exactly while sheetItem is non-null, and dismissing it clears that
        // value.
        WinSheet(
            open = sheetItem != null,
            onDismiss = { sheetItem = null },
        ) {
            // Exits early if sheetItem becomes null while the sheet content is still being drawn.
            val item = sheetItem ?: return@WinSheet
            val colId = item.optInt("id")
            val artId = item.optInt("artikul_id")
            val color = winQColor(str(item, "color"))
            // Items in the "EFFECT" slot (case ignored) are put into pockets instead of being
            // worn.
            val isEffect = str(item, "equip_slot").equals("EFFECT", ignoreCase = true)
            Row(verticalAlignment = Alignment.CenterVertically) {
                WinIcon(
                    img = str(item, "img"),
                    quality = str(item, "color"),
                    size = 56.dp,
                    qty = item.optInt("cnt", 1),
                )
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    if (!sheetSlotLabel.isNullOrBlank()) {
                        Text(
                            sheetSlotLabel.orEmpty().uppercase(),
                            fontSize = 10.sp,
                            letterSpacing = 0.8.sp,
                            color = LD.dim,
                        )
                    }
                    // An item without a title falls back to its artikul id, e.g. "Предмет #1234".
                    Text(
                        str(item, "title").ifBlank { "Предмет #$artId" },
                        fontSize = 16.sp,
                        fontWeight = FontWeight.W700,
                        color = color,
                        fontFamily = FontFamily.Serif,
                    )
                    Row(
                        modifier = Modifier.padding(top = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        val dMax = item.optInt("dur_max")
                        // Items with no positive dur_max show no durability bar.
                        if (dMax > 0) {
                            WinDurBar(item.optInt("dur"), dMax)
                        }
                        val exp = str(item, "expire")
                        if (exp.isNotBlank()) {
                            Text(
                                "⏱ $exp",
                                fontSize = 11.sp,
                                color = WinTheme.warnAmber,
                            )
                        }
                    }
                }
            }
            Spacer(Modifier.height(14.dp))
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Equipped and pocketed items both use "putoff"; sheetFromPocket changes only the
                // label.
                if (sheetFromEquip) {
                    WinOutlined(
                        label = if (sheetFromPocket) "Убрать из кармана" else "Снять в рюкзак",
                        onClick = { doAct("putoff", colId) },
                        modifier = Modifier.fillMaxWidth(),
                        busy = busy,
                        height = 46.dp,
                    )
                    if (item.optBoolean("can_use")) {
                        WinOutlined(
                            label = "Использовать",
                            onClick = { doAct("use", colId) },
                            modifier = Modifier.fillMaxWidth(),
                            busy = busy,
                            height = 46.dp,
                        )
                    }
                } else {
                    if (item.optBoolean("can_puton")) {
                        // For example, an effect item with targetPocketSlot 3 is labelled "В
                        // карман #3"; a non-effect item always reads "Надеть".
                        val putonLabel = if (isEffect && targetPocketSlot != null) {
                            "В карман #$targetPocketSlot"
                        } else if (isEffect) {
                            "В карман"
                        } else {
                            "Надеть"
                        }
                        WinOutlined(
                            label = putonLabel,
                            onClick = {
                                if (item.optBoolean("puton_confirm")) {
                                    sheetItem = null
                                    confirmAct = Triple(
                                        "puton",
                                        colId,
                                        "После надевания предмет станет непередаваемым. Надеть?",
                                    )
                                } else {
                                    // A pocket slot is sent only for effect items; for worn items
                                    // it is always null.
                                    doAct("puton", colId, if (isEffect) targetPocketSlot else null)
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            busy = busy,
                            height = 46.dp,
                        )
                    }
                    if (item.optBoolean("can_use")) {
                        WinOutlined(
                            label = "Использовать",
                            onClick = { doAct("use", colId) },
                            modifier = Modifier.fillMaxWidth(),
                            busy = busy,
                            height = 46.dp,
                        )
                    }
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Closes the sheet and pushes an artifact window with both the collection id
                    // and the artikul id.
                    WinOutlined(
                        label = "Подробнее",
                        onClick = {
                            sheetItem = null
                            stack.push(Win.Artifact(colId, artId))
                        },
                        modifier = Modifier.weight(1f),
                        height = 44.dp,
                    )
                    // Dropping is offered only for items that are not equipped and have can_drop,
                    // and it always goes through confirmation.
                    if (!sheetFromEquip && item.optBoolean("can_drop")) {
                        WinOutlined(
                            label = "Выбросить",
                            onClick = {
                                sheetItem = null
                                confirmAct = Triple(
                                    "drop",
                                    colId,
                                    "Удалить предмет «${str(item, "title")}» безвозвратно?",
                                )
                            },
                            modifier = Modifier.weight(1f),
                            danger = true,
                            height = 44.dp,
                        )
                    }
                }
            }
        }

        // Диалог подтверждения действия с предметом.
        val ca = confirmAct
        // confirmAct is read once into ca, so the dialog uses one fixed action even if the state
        // is cleared.
        if (ca != null) {
            val (act, aid, msg) = ca
            // The confirm button clears confirmAct first and then calls doAct with no pocket slot;
            // its label depends on whether the action is "drop".
            AlertDialog(
                onDismissRequest = { confirmAct = null },
                containerColor = LD.panelSolid,
                confirmButton = {
                    TextButton(
                        onClick = {
                            confirmAct = null
                            doAct(act, aid)
                        },
                    ) { Text(if (act == "drop") "Выбросить" else "Надеть", color = WinTheme.gold) }
                },
                dismissButton = {
                    TextButton(onClick = { confirmAct = null }) {
                        // This button only closes the dialog, and no request is made.
                        Text("OK", color = WinTheme.dim)
                    }
                },
                text = {
                    Text(msg, color = LD.text, fontSize = 15.sp)
                },
            )
        }
    }
}

/*
 * Draws one backpack grid tile from a JSON item object: a framed column with a square picture area
 * and a one-line caption under it. The picture area carries corner badges and a durability bar.
 * Every field is read once at the top with optInt/optBoolean defaults, so missing keys give 1 for
 * the count and zero or false for the rest instead of throwing. The accent colour from the item's
 * "color" field tints both the border and the caption, and a tap on the tile goes straight to the
 * caller's onClick.
 */
/** Плитка предмета в сетке рюкзака. */
@Composable
fun BagGridTile(obj: JSONObject, onClick: () -> Unit) {
    val accent = winQColor(str(obj, "color"))
    val img = str(obj, "img")
    // The default of 1 means a missing count shows no badge, because the badge appears only above
    // 1.
    val cnt = obj.optInt("cnt", 1)
    // A zero default for toch and dur_max hides the level badge and the durability bar.
    val toch = obj.optInt("toch")
    val durMax = obj.optInt("dur_max")
    val dur = obj.optInt("dur")
    val putOn = obj.optBoolean("can_puton")
    val use = obj.optBoolean("can_use")
    val shape = RoundedCornerShape(10.dp)
    // The clip comes before background and border so the gradient follows the rounded corners.
    // clickable comes before padding, so the 4dp margin is tappable too.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(Brush.verticalGradient(listOf(Color(0xFF2D2115), Color(0xFF1A120B))))
            .border(1.2f.dp, accent.copy(alpha = 0.72f), shape)
            .clickable(onClick = onClick)
            .padding(4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // aspectRatio(1f) keeps the picture square at any column width. All badges are placed at
        // the corners of this Box.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
                .clip(RoundedCornerShape(7.dp))
                .background(Brush.radialGradient(listOf(Color(0xFF422F1C), Color(0xFF140D08)))),
            contentAlignment = Alignment.Center,
        ) {
            // With a blank image path NetImage is skipped and only the radial gradient shows.
            if (img.isNotBlank()) {
                NetImage(img, Modifier.fillMaxSize().padding(3.dp))
            }
            // The top corners share one rule: a positive level badge takes priority, and the
            // can-wear/can-use dot appears only when toch is zero or below. The dot is green if
            // the item can be put on, otherwise gold.
            if (toch > 0) {
                Text(
                    "+$toch",
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .clip(RoundedCornerShape(bottomEnd = 5.dp))
                        .background(Color(0xCC120B06))
                        .padding(horizontal = 3.dp),
                    color = WinTheme.goldTitle,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.ExtraBold,
                )
            } else if (putOn || use) {
                // Маркер: предмет можно надеть или использовать
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(3.dp)
                        .size(6.dp)
                        .clip(CircleShape)
                        .background(if (putOn) WinTheme.okGreen else WinTheme.goldTitle),
                )
            }
            // Таймер срока годности (если задан)
            val timer = str(obj, "expire")
            // Only the presence of an expiry value matters; its text is never shown, just a clock
            // icon.
            if (timer.isNotBlank()) {
                Text(
                    "⏱",
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .clip(RoundedCornerShape(topEnd = 5.dp))
                        .background(Color(0xCC120B06))
                        .padding(horizontal = 2.5f.dp),
                    color = WinTheme.warnAmber,
                    fontSize = 8.5.sp,
                )
            }
            // A count of 0 or 1 draws nothing in the bottom-right corner.
            if (cnt > 1) {
                Text(
                    cnt.toString(),
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .clip(RoundedCornerShape(topStart = 5.dp))
                        .background(Color(0xD9120B06))
                        .padding(horizontal = 4.dp, vertical = 0.5f.dp),
                    color = Color.White,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            // The durMax > 0 guard avoids dividing by zero. For example, dur 30 of 100 gives f =
            // 0.3 and an amber bar, dur 130 is clamped to 1 and fills the bar, and a negative dur
            // clamps to 0 and leaves an empty track.
            if (durMax > 0) {
                // Полоска прочности
                val f = (dur.toFloat() / durMax).coerceIn(0f, 1f)
                // Both comparisons are strict, so exactly 0.5 is amber and exactly 0.25 is the
                // danger colour.
                val durColor = when {
                    f > 0.5f -> WinTheme.okGreen
                    f > 0.25f -> WinTheme.warnAmber
                    else -> WinTheme.danger
                }
                // The bar is drawn after the bottom badges, so it paints over their lower edge
                // across the full width. The outer Box is the dark track, and the inner Box fills
                // fraction f of it.
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .height(2.5f.dp)
                        .background(Color(0xAA100A05)),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxHeight()
                            .fillMaxWidth(f)
                            .background(durColor),
                    )
                }
            }
        }
        // A blank title falls back to "#" plus artikul_id, which reads "#0" when that key is
        // missing too.
        val title = str(obj, "title")
        // One line with an ellipsis keeps every tile the same height in the grid.
        Text(
            if (title.isNotBlank()) title else "#${obj.optInt("artikul_id")}",
            modifier = Modifier.fillMaxWidth().padding(top = 2.dp),
            color = accent,
            fontSize = 9.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/*
 * Shows a character window with five tabs (skills, achievements, pets, combos and a profile form),
 * all filled from one JSON endpoint. A LaunchedEffect fetches `hero.php` whenever the tab, the
 * achievement group or the refresh counter changes, and stores an `ok` response in `data`. The
 * body renders only when `data` belongs to the selected tab; otherwise it shows a loader. The
 * profile tab edits three string states seeded from the response and saves them through `heroScreenPost`
 * after a confirmation dialog. `busy`, `err` and `notice` are shared with `WinScaffold`, which
 * shows them.
 */
// Экран персонажа: вкладки навыков, достижений, питомцев, комбо и анкеты.
@Composable
fun HeroScreen(
    w: Win.Hero, stack: WinStack, game: GameWeb, onBack: () -> Unit, onClose: () -> Unit
) {
    // Keyed on `w`, so opening a different `Win.Hero` resets the tab to its `initialTab`; the
    // other states below have no key and keep their values when `w` changes.
    val modeState = remember(w) { mutableStateOf(w.initialTab) }
    var mode by modeState
    // Group id sent with achievement requests; 0 is the starting group, and chips compare their
    // parsed id against it to decide which one is highlighted.
    var achGroup by remember { mutableIntStateOf(0) }
    // Holds the last `ok` response, whatever tab it was for; a failed request leaves it unchanged,
    // which is why rendering also checks its `mode` field.
    val dataState = remember { mutableStateOf<JSONObject?>(null) }
    var data by dataState
    val errState = remember { mutableStateOf<String?>(null) }
    var err by errState
    val noticeState = remember { mutableStateOf<String?>(null) }
    var notice by noticeState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    // Refresh counter: the scaffold's refresh action and the loader's retry increment it, which
    // restarts the effect even when `mode` and `achGroup` are unchanged.
    var tick by remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    // Profile form fields are overwritten whenever any successful response carries a `profile`
    // object, so a reload replaces text the user has typed but not saved.
    var pName by remember { mutableStateOf("") }
    var pCity by remember { mutableStateOf("") }
    var pAbout by remember { mutableStateOf("") }

    // A change to any key cancels the running effect coroutine and starts a new one, so only the
    // latest tab or group request keeps running.
    LaunchedEffect(mode, achGroup, tick) {
        // Clears the previous error first, so an old message does not stay on screen while the new
        // request loads.
        err = null
        // Builds the query, e.g. mode "achievement" with `achGroup` 3 gives
        // `/api/m/hero.php?mode=achievement&group_id=3`, while mode "pets" gives just
        // `?mode=pets`.
        val url = "/api/m/hero.php?mode=$mode" +
                if (mode == "achievement") "&group_id=$achGroup" else ""
        runCatching { Net.getJson(url) }
            .onSuccess { o ->
                if (o.optBoolean("ok")) {
                    // An `ok` response replaces `data` even if it carries an error text; the next
                    // line still shows that text as `err`, or clears `err` when `jsonErr()`
                    // returns null.
                    data = o
                    err = o.jsonErr()
                    o.optJSONObject("profile")?.let { p ->
                        pName = p.str("name")
                        pCity = p.str("city")
                        pAbout = p.str("about")
                    }
                } else err = o.jsonErr() ?: "Ошибка"
            }
            .onFailure { e -> err = e.message ?: "Ошибка сети" }
    }

    // A local copy of the delegated state lets the null checks below smart-cast `d`.
    val d = data
    // The balance is parsed again only when a new response object arrives, not on every
    // recomposition.
    val balance = remember(d) { parseMParts(d?.optJSONArray("balance")) }

    // The refresh lambda bumps `tick`. The error goes to the scaffold only once some data exists;
    // before that, `WinCenterLoad` shows it next to its retry.
    WinScaffold("Персонаж", null, stack.canBack, onBack, onClose, { tick++ }, busy, balance,
        if (d != null) err else null, { err = null }, notice, { notice = null }) {
        // Tab ids are sent as the `mode` query value and compared with the response's `mode`
        // field, so they must match the server's mode names exactly.
        val tabs = listOf(MTab("skills", "Навыки"), MTab("achievement", "Достижения"),
            MTab("pets", "Питомцы"), MTab("combo", "Комбо"), MTab("profile", "Анкета"))
        WinTabs(tabs, mode, { mode = it })
        // Пока данные не пришли для текущей вкладки — показываем загрузку.
        if (d == null || d.str("mode") != mode) {
            WinCenterLoad(err, { tick++ })
            return@WinScaffold
        }
        when (mode) {
            "skills" -> {
                // Missing arrays fall back to empty ones, so the length checks below return 0
                // instead of failing on null.
                val groups = d.optJSONArray("groups") ?: org.json.JSONArray()
                val reps = d.optJSONArray("reputations") ?: org.json.JSONArray()
                LazyColumn(Modifier.weight(1f).fillMaxWidth(), contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    items(groups.length()) { i -> skillItem(groups, i) }
                    // The reputation block is added as one trailing list item, and only when the
                    // response has at least one reputation.
                    if (reps.length() > 0) item { reputationBlock(reps) }
                }
            }
            "achievement" -> {
                val groups = d.optJSONArray("groups") ?: org.json.JSONArray()
                val achs = d.optJSONArray("achievements") ?: org.json.JSONArray()
                Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    // `optInt` shows 0 when a total is absent.
                    Text("Очки достижений: ${d.optInt("total_weight")}", color = WinTheme.goldLight,
                        fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    Text("Получено: ${d.optInt("total_done")}", color = LD.dim, fontSize = 12.sp)
                }
                // Группы достижений; нажатие выбирает группу.
                if (groups.length() > 0) {
                    LazyRow(Modifier.fillMaxWidth().padding(vertical = 2.dp),
                        contentPadding = PaddingValues(horizontal = 12.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        items(groups.length()) { i ->
                            val g = groups.optJSONObject(i) ?: return@items
                            // Group ids arrive as strings and are parsed; a non-numeric id never
                            // equals `achGroup`, so that chip is never highlighted.
                            val active = g.str("id")?.toIntOrNull() == achGroup
                            Box(Modifier.clip(RoundedCornerShape(8.dp)).background(
                                    if (active) WinTheme.gold else Color(0x0AFFFFFF))
                                .border(1.dp, if (active) WinTheme.gold else WinTheme.gold.copy(alpha = 0.22f),
                                    RoundedCornerShape(8.dp))
                                .clickable { achGroup = g.str("id")?.toIntOrNull() ?: 0 }
                                .padding(horizontal = 12.dp, vertical = 7.dp)) {
                                Text("${g.str("icon") ?: ""} ${g.str("name")}", fontSize = 11.sp, maxLines = 1,
                                    color = if (active) Color(0xFF1a1004) else LD.text,
                                    fontWeight = if (active) FontWeight.Bold else FontWeight.Normal)
                            }
                        }
                    }
                }
                LazyColumn(Modifier.weight(1f).fillMaxWidth(), contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (achs.length() == 0) {
                        item { WinEmpty("🏆", "Достижений пока нет", null) }
                    } else items(achs.length()) { i ->
                        val a = achs.optJSONObject(i) ?: return@items
                        // `get == 1` marks an earned achievement. It selects the star prefix, the
                        // text colour, "Очков" versus "Цена", and a trailing check mark instead of
                        // the price.
                        val got = a.optInt("get") == 1
                        WinCard {
                            Row(verticalAlignment = Alignment.CenterVertically,
                                modifier = Modifier.padding(10.dp)) {
                                CachedImage(a.str("pic"), null, 38, 6)
                                Column(Modifier.weight(1f).padding(horizontal = 10.dp)) {
                                    Text((if (got) "★ " else "") + (a.str("name") ?: ""),
                                        color = if (got) LD.text else LD.dim, fontSize = 12.5.sp,
                                        fontWeight = FontWeight.SemiBold)
                                    // The description line is added only when `about` is present
                                    // and not empty.
                                    a.str("about")?.takeIf { it.isNotEmpty() }?.let {
                                        Text(it, color = LD.dim, fontSize = 10.5.sp) }
                                    // A missing `ball` value is shown as a dash.
                                    Text((if (got) "Очков: " else "Цена: ") +
                                            (a.str("ball") ?: "—"), color = LD.gold,
                                        fontSize = 10.5.sp)
                                }
                                if (got) Text("✓", color = LD.ok, fontWeight = FontWeight.Bold)
                                else Text("${a.optInt("price")}★", color = LD.gold,
                                    fontSize = 10.sp)
                            }
                        }
                    }
                }
            }
            "pets" -> {
                val pets = d.optJSONArray("pets") ?: org.json.JSONArray()
                // With no pets, the empty-state message with its hint takes the place of the list.
                if (pets.length() == 0) WinEmpty("🐾", "Питомцев нет",
                    "Вы можете приобрести питомца в игровых магазинах или получить за задания")
                else LazyColumn(Modifier.weight(1f).fillMaxWidth(), contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    items(pets.length()) { i ->
                        PetItemContent(pets, scope, modeState, busyState, errState, noticeState, dataState)(this, i)
                    }
                }
            }
            "combo" -> {
                val combos = d.optJSONArray("combos") ?: org.json.JSONArray()
                // With no combos learned, the empty-state message takes the place of the list.
                if (combos.length() == 0) WinEmpty("⚡", "Комбо-удары не изучены")
                else LazyColumn(Modifier.weight(1f).fillMaxWidth(), contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(combos.length()) { i ->
                        val c = combos.optJSONObject(i) ?: return@items
                        // `active == 1` selects the filled star, the "активен" badge and the
                        // ticked checkbox glyph; otherwise the outline star and the unticked glyph
                        // are shown.
                        val active = c.optInt("active") == 1
                        WinCard {
                            Row(Modifier.fillMaxWidth().padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                                Text(if (active) "★" else "☆", color = if (active) LD.gold else LD.dim,
                                    fontSize = 16.sp)
                                Column(Modifier.weight(1f).padding(horizontal = 10.dp)) {
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        // The two halves `a` and `b` of the combo are joined with
                                        // a plus sign as the title.
                                        Text("${c.str("a")} + ${c.str("b")}", color = LD.text,
                                            fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                                        if (active) {
                                            Spacer(Modifier.width(8.dp))
                                            Box(Modifier.clip(RoundedCornerShape(8.dp))
                                                .background(Color(0x0AFFFFFF))
                                                .border(1.dp, Color(0x30FFFFFF), RoundedCornerShape(8.dp))
                                                .padding(horizontal = 8.dp, vertical = 1.dp)) {
                                                Text("✓ активен", color = LD.dim, fontSize = 9.5.sp)
                                            }
                                        }
                                    }
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        Text("Активация: ", color = LD.dim, fontSize = 10.5.sp)
                                        Text(if (active) "☑" else "☐  (нажмите)",
                                            color = if (active) LD.gold else LD.dim,
                                            fontSize = 10.5.sp)
                                    }
                                    // The time and level share one dim line; `optInt` gives level
                                    // 0 when it is absent.
                                    Text("${c.str("time")} · уровень ${c.optInt("level")}", color = LD.dim,
                                        fontSize = 10.5.sp)
                                }
                            }
                        }
                    }
                }
            }
            "profile" -> Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)) {
                WinCard {
                    // Сохранение анкеты — после подтверждения.
                    var confirm by remember { mutableStateOf<String?>(null) }
                    // Launches in the screen's coroutine scope. The request sends the three field
                    // values current at launch, and heroScreenPost drives the shared `busy`, `err`,
                    // `notice` and `data` states.
                    fun save() = heroScreenPost(scope, busyState, errState, noticeState, modeState, dataState,
                        hashMapOf("action" to "save_profile", "name" to pName, "city" to pCity, "about" to pAbout))
                    Column(Modifier.padding(10.dp)) {
                        Text("Анкета", color = LD.gold, fontWeight = FontWeight.Bold, fontSize = 13.sp)
                        Spacer(Modifier.height(8.dp))
                        WinLabel("ИМЯ")
                        WinTextField(pName, { pName = it }, "Имя")
                        Spacer(Modifier.height(6.dp))
                        WinLabel("ГОРОД")
                        WinTextField(pCity, { pCity = it }, "Город")
                        Spacer(Modifier.height(6.dp))
                        WinLabel("О СЕБЕ")
                        WinTextField(pAbout, { pAbout = it }, "О себе", singleLine = false, maxLines = 4)
                        Spacer(Modifier.height(8.dp))
                        // The button only opens the confirmation and is disabled while a request
                        // is running, so a second save cannot start meanwhile.
                        GoldButton("Сохранить", onClick = { confirm = "save" }, enabled = !busy)
                    }
                    // Confirming clears the dialog before launching the save; cancelling only
                    // clears it.
                    if (confirm != null) WinConfirmDialog("Сохранить анкету?",
                        "Обновятся имя, город и описание на вашей странице.", "Сохранить", "Нет",
                        { confirm = null; save() }, { confirm = null })
                }
            }
            else -> {}
        }
    }
}

/** One group of the hero's skills: a card with the group's title and a row per skill. */
@Composable
private fun skillItem(groups: JSONArray, i: Int) {
    val g = groups.optJSONObject(i) ?: return
    WinCard { HeroScreenStatsContent(g, g.optJSONArray("items") ?: JSONArray())(this) }
}

/** The hero's reputations: a card with a row per reputation, its title and value. */
@Composable
private fun reputationBlock(reps: JSONArray) {
    WinCard {
        WinSectionHeader("Репутация")
        for (i in 0 until reps.length()) {
            val r = reps.optJSONObject(i) ?: continue
            WinStatRow(str(r, "title"), str(r, "value"))
        }
    }
}
/*
 * Wraps reads and writes of Compose state holders for the hero and backpack screens in small
 * top-level functions, and posts the hero form to the server. heroScreenPost holds the only logic.
 * It skips work while busy, then, in a coroutine on the given scope, posts the form with the
 * current mode, stores the parsed reply and its error and notice texts, and clears the busy flag.
 * The other functions only read or assign value or intValue, so callers own every state object.
 */
// Accessors over the Compose state held by HeroScreen.
private fun heroScreenMode(state: MutableState<String>) = state.value
internal fun heroScreenIndex(state: MutableIntState) = state.intValue
private fun heroScreenData(state: MutableState<JSONObject?>) = state.value
private fun heroScreenErrorText(state: MutableState<String?>) = state.value
private fun heroScreenNoticeText(state: MutableState<String?>) = state.value
internal fun heroScreenBusy(state: MutableState<Boolean>) = state.value
private fun heroScreenTab(state: MutableIntState) = state.intValue
internal fun heroScreenName(state: MutableState<String>) = state.value
internal fun heroScreenClass(state: MutableState<String>) = state.value
internal fun heroScreenRace(state: MutableState<String>) = state.value

private fun setHeroScreenMode(state: MutableState<String>, mode: String) { state.value = mode }
internal fun setHeroScreenIndex(state: MutableIntState, index: Int) { state.intValue = index }
private fun setHeroScreenData(state: MutableState<JSONObject?>, data: JSONObject?) { state.value = data }
private fun setHeroScreenError(state: MutableState<String?>, error: String?) { state.value = error }
private fun setHeroScreenNotice(state: MutableState<String?>, notice: String?) { state.value = notice }
private fun setHeroScreenBusy(state: MutableState<Boolean>, busy: Boolean) { state.value = busy }
private fun setHeroScreenTab(state: MutableIntState, tab: Int) { state.intValue = tab }
internal fun setHeroScreenName(state: MutableState<String>, name: String) { state.value = name }
internal fun setHeroScreenClass(state: MutableState<String>, clazz: String) { state.value = clazz }
internal fun setHeroScreenRace(state: MutableState<String>, race: String) { state.value = race }

// Posts the hero form together with the current mode and applies the server reply.
internal fun heroScreenPost(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    notice: MutableState<String?>,
    mode: MutableState<String>,
    data: MutableState<JSONObject?>,
    form: Map<String, String>
) {
    // Returns at once while an earlier post is still marked busy.
    if (heroScreenBusy(busy)) return
    scope.launch {
        setHeroScreenBusy(busy, true)
        // Old error and notice texts are cleared before the request, so a reply that lacks them
        // leaves nothing stale on screen.
        setHeroScreenError(error, null)
        setHeroScreenNotice(notice, null)
        runCatching {
            // The mode pair is added last, so it wins over any "mode" key already in form: with
            // form {"mode" to "a", "name" to "B"} and current mode "save", the server gets
            // mode=save and name=B.
            val (_, body) = Net.postForm("/api/m/hero.php", form + ("mode" to heroScreenMode(mode)))
            JSONObject(body)
        }.onSuccess { o ->
            if (o.optBoolean("ok")) setHeroScreenData(data, o)
            setHeroScreenError(error, jsonErr(o))
            setHeroScreenNotice(notice, jsonMsg(o))
        }.onFailure { setHeroScreenError(error, it.message ?: "Ошибка") }
        // Runs after either branch, so the busy flag is always released once the coroutine gets
        // this far.
        setHeroScreenBusy(busy, false)
    }
}

// Setters over the Compose state held by BackpackScreen.
internal fun setBackpackSort(state: MutableState<BagSort>, sort: BagSort) { state.value = sort }

/**
 * Passing null clears the stored number.
 */
internal fun setBackpackNullableInt(state: MutableState<Int?>, value: Int?) { state.value = value }
internal fun setBackpackText(state: MutableState<String>, value: String) { state.value = value }
private fun setBackpackItem(state: MutableState<JSONObject?>, value: JSONObject?) { state.value = value }
private fun setBackpackError(state: MutableState<String?>, value: String?) { state.value = value }
private fun setBackpackNotice(state: MutableState<String?>, value: String?) { state.value = value }
internal fun setBackpackIndex(state: MutableIntState, value: Int) { state.intValue = value }
internal fun setBackpackObject(state: MutableState<JSONObject?>, value: JSONObject?) { state.value = value }
internal fun setBackpackLabel(state: MutableState<String?>, value: String?) { state.value = value }
/**
 * Assigning null clears the stored triple.
 */
internal fun setBackpackTriple(state: MutableState<Triple<String, Int, String>?>, value: Triple<String, Int, String>?) { state.value = value }

internal fun setBackpackPair(state: MutableState<Pair<String, String>?>, value: Pair<String, String>?) { state.value = value }

internal fun setBackpackCount(state: MutableIntState, value: Int) { state.intValue = value }

/*
 * Handles two backpack screen actions over shared Compose state: choosing a sort order, which is
 * persisted to SharedPreferences, and sending server actions inside a coroutine. The action helper
 * blocks repeat calls with a busy flag, builds a query, and then either pushes a web window or
 * stores the JSON reply.
 */
// Picking the current sort again flips its direction; a new sort starts with its default
// direction. The choice is saved and the sort menu is closed.
internal fun backpackScreenPickSort(
    p: SharedPreferences,
    sort: MutableState<BagSort>,
    sortAsc: MutableState<Boolean>,
    menuOpen: MutableState<Boolean>,
    s: BagSort,
) {
    if (sort.value == s) sortAsc.value = !sortAsc.value else {
        sort.value = s
        sortAsc.value = s.defaultAsc
    }
    // The values saved here are the ones after the toggle or switch above.
    p.edit()
        .putString("bagSort", sort.value.key)
        .putBoolean("bagSortAsc", sortAsc.value)
        .apply()
    menuOpen.value = false
}

// Sends a backpack action to the server; a returned form_url opens a web page instead.
internal fun backpackScreenDoAct(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    notice: MutableState<String?>,
    err: MutableState<String?>,
    sheetItem: MutableState<JSONObject?>,
    external: MutableState<Boolean>,
    groupId: MutableIntState,
    stack: WinStack,
    data: MutableState<JSONObject?>,
    pocketSlot: MutableState<Int?>,
    act: String,
    artifactId: Int = 0,
    slotNum: Int? = null,
) {
    // Every action except switch_style needs a positive artifact id.
    if (busy.value || (act != "switch_style" && artifactId <= 0)) return
    scope.launch {
        busy.value = true
        // Clears old messages and closes the item sheet before the request.
        notice.value = null; err.value = null; sheetItem.value = null
        val q = buildString {
            append("/api/m/backpack.php?action=").append(act)
            if (artifactId > 0) append("&artifact_id=").append(artifactId)
            if (slotNum != null && slotNum > 0) append("&slot_num=").append(slotNum)
            // external and group are exclusive, so a call such as puton with artifact 7, slot 2
            // and group 3 builds
            // "/api/m/backpack.php?action=puton&artifact_id=7&slot_num=2&group=3".
            append(if (external.value) "&external=1" else "&group=${groupId.intValue}")
        }
        runCatching { Net.getJson(q) }
            .onSuccess { o ->
                val purl = str(o, "form_url")
                if (purl.isNotBlank()) stack.push(Win.Web(purl, "Применение предмета"))
                else {
                    // The data is replaced only when the reply has ok set, but the error and the
                    // message are always taken from the reply.
                    if (o.optBoolean("ok")) {
                        data.value = o
                        if (act == "puton" && slotNum != null) pocketSlot.value = null
                    }
                    err.value = jsonErr(o); notice.value = jsonMsg(o)
                }
            }
            .onFailure { err.value = it.message ?: "Ошибка" }
        // Reached after both success and failure, because runCatching catches the exception.
        busy.value = false
    }
}
