/*
 * Draws a hero's equipment paperdoll: equipped items in side columns around a head tile and the
 * hero figure, with accessory slots in a scrolling row below and combat pockets under that.
 * parseEquipMap turns the server's equipment array into a map keyed by base slot name, and
 * HeroPaperdoll reads every tile from that one map. PaperdollSlotTile renders each slot and
 * reports clicks back through handleSlot or PocketSlot. From there they reach the caller's
 * onEquipClick or onEmptySlotClick callbacks, and selection is shown by comparing each slot's base
 * name with selectedSlot.
 */
package ru.bradatro.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Checkroom
import androidx.compose.material.icons.rounded.ExpandLess
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds the slot map from a JSON array, skipping entries that are not objects or have a blank
 * "slot". Any "#suffix" is cut off, so "RING1#2" is stored under "RING1". When two entries share a
 * base name, the later one replaces the earlier. Missing numeric fields default to 0, except
 * durability fields, which default to -1.
 */
private fun parseEquipMap(arr: JSONArray): Map<String, EquipSlotData> {
    val map = mutableMapOf<String, EquipSlotData>()
    for (idx in 0 until arr.length()) {
        val o = arr.optJSONObject(idx) ?: continue
        val slot = o.optString("slot", "")
        if (slot.isBlank()) continue
        val base = slot.substringBefore("#")
        map[base] = EquipSlotData(
            base = base,
            itemId = o.optInt("item_id", 0),
            name = o.optString("name", ""),
            icon = o.optString("icon_url", ""),
            rarity = o.optJSONObject("rarity"),
            level = o.opt("level"),
            durability = o.optInt("durability", -1),
            durabilityMax = o.optInt("durability_max", -1),
            upgradeLevel = o.optInt("upgrade_level", 0),
            sellPrice = o.optInt("sell_price", 0),
            itemType = o.optInt("item_type", 0),
            image = o.optString("image", ""),
            options = jsonListObj(o.optJSONArray("options")),
            desc = o.optString("desc", ""),
            weight = o.opt("weight"),
            special = jsonListStr(o.optJSONArray("special")),
            slugs = jsonListStr(o.optJSONArray("slugs"))
        )
    }
    // An empty or all-invalid array yields an empty map, so every tile then renders as an empty
    // slot.
    return map
}

/**
 * Renders one square slot whose border takes the rarity colour, or a thicker gold border when
 * selected; dimmed tiles are drawn at 32% opacity.
 */
@Composable
private fun PaperdollSlotTile(
    data: EquipSlotData?,
    slot: String,
    size: Dp,
    dimmed: Boolean = false,
    selected: Boolean,
    onClick: (EquipSlotData) -> Unit
) {
    // Falls back to the slot argument only when there is no data, so the placeholder icon and
    // title still match the slot.
    val info = slotInfo(data?.base ?: slot)
    val shape = RoundedCornerShape(8.dp)
    val color = rarityColor(data?.rarity)
    // The click handler fires only when data is non-null, so tapping a tile built with null data
    // does nothing.
    val modifier = Modifier
        .size(size)
        .alpha(if (dimmed) 0.32f else 1f)
        .clip(shape)
        .background(LD.surface2)
        .border(if (selected) 1.6.dp else 1.dp, if (selected) LD.gold else color, shape)
        .clickable { data?.let(onClick) }
    val contentAlignment = Alignment.Center

    Box(modifier = modifier, contentAlignment = contentAlignment) {
        // Three cases: an item with an icon URL shows the image, no data shows the slot's
        // placeholder icon, and an item without an icon shows its name in a pill.
        if (data != null && data.icon.isNotBlank()) {
            WebImage(
                url = data.icon,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
                fallbackText = "?",
                accent = color
            )
        } else if (data == null) {
            // Tiles under 32dp get a 17dp icon and larger ones 18dp, so the 34dp side tiles use
            // 18dp.
            Icon(
                imageVector = info.icon,
                contentDescription = tr(info.titleRu),
                modifier = Modifier.size(if (size < 32.dp) 17.dp else 18.dp),
                tint = LD.faint
            )
        } else {
            Box(
                modifier = Modifier
                    .clip(CircleShape)
                    .background(Color(456131353))
                    .padding(horizontal = 7.dp, vertical = 2.dp)
            ) {
                // A blank item name is replaced by "?" so the pill never renders empty.
                BasicText(
                    text = data?.name?.takeIf { it.isNotBlank() } ?: "?",
                    style = when {
                        // Below 40dp the smaller tiny style is used: the 34dp side tiles get tiny,
                        // while the 40dp pocket tiles get value.
                        size < 40.dp -> GameTypography.tiny
                        else -> GameTypography.value
                    }.copy(color = color),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}

/**
 * Draws a 40 by 42dp labelled slot with an icon over a one-line caption in the accent colour.
 */
@Composable
private fun SlotPlaceholder(
    modifier: Modifier,
    icon: ImageVector,
    label: String,
    color: Color,
    accent: Color
) {
    // When accent equals the gold colour, the border uses the fill colour instead, so
    // gold-accented placeholders get no gold outline.
    val innerModifier = modifier
        .size(40.dp, 42.dp)
        .clip(RoundedCornerShape(8.dp))
        .background(color.copy(alpha = 0.78f))
        .border(1.dp, if (accent == LD.gold) color else accent, RoundedCornerShape(8.dp))
    // The 2dp padding is applied outside the clipped box and the 4dp padding inside it, spacing
    // the content away from the border.
    val outerModifier = Modifier
        .padding(vertical = 2.dp)
        .then(innerModifier)
        .padding(vertical = 4.dp)

    Column(
        modifier = outerModifier,
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        Icon(imageVector = icon, contentDescription = label, tint = accent, modifier = Modifier.size(20.dp))
        Text(label, style = GameTypography.tiny, color = accent, maxLines = 1)
    }
}

/**
 * Renders one accessory-row slot at a fixed 40dp, looked up by base name in the parsed map.
 */
@Composable
private fun PocketSlot(
    base: String,
    equips: Map<String, EquipSlotData>,
    selectedSlot: String?,
    onEquipClick: (JSONObject, String) -> Unit,
    onEmptySlotClick: ((String, String) -> Unit)?
) {
    val data = equips[base]
    val selected = selectedSlot == base
    // A present entry is reported as an equip click even when its item id is zero, unlike
    // handleSlot in HeroPaperdoll.
    if (data != null) {
        PaperdollSlotTile(
            data = data,
            slot = base,
            size = 40.dp,
            dimmed = false,
            selected = selected,
            onClick = { onEquipClick(it.toClickableSlot(), it.base) }
        )
    } else {
        PaperdollSlotTile(
            data = null,
            slot = base,
            size = 40.dp,
            dimmed = false,
            selected = selected,
            onClick = { onEmptySlotClick?.invoke(base, slotInfo(base).titleRu) }
        )
    }
}

/**
 * The HP header row, style toggle and collapse button appear only when the related value or
 * callback is supplied. selectedSlot highlights a tile by base slot name, and selectedPocket is
 * passed on to the combat pocket strip.
 */
@Composable
fun HeroPaperdoll(
    heroId: Int,
    heroName: String,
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
    // Sends slots holding an item (itemId above 0) to onEquipClick, and entries without one to
    // onEmptySlotClick along with the slot's Russian title.
    fun handleSlot(data: EquipSlotData) {
        if (data.itemId > 0) {
            onEquipClick(data.toClickableSlot(), data.base)
        } else {
            onEmptySlotClick?.invoke(data.base, slotInfo(data.base).titleRu)
        }
    }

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
    val modifier1 = Modifier.fillMaxWidth().padding(horizontal = if (compact) 6.dp else 10.dp, vertical = 2.dp)
    val modifier2 = Modifier
        .clip(RoundedCornerShape(13.dp))
        .background(Brush.verticalGradient(listOf(Color(0xFF2B1F14), Color(0xFF19110A))))
        .border(1.dp, Color(0xFF664928), RoundedCornerShape(13.dp))
    
    // Padding added after the frame sits inside the border, keeping slots off the edge.
    val composedModifier = modifier1.then(modifier2).padding(horizontal = 7.dp, vertical = 5.dp)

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
                val hData = equips["HEAD"]
                PaperdollSlotTile(hData, "HEAD", 32.dp, selected = selectedSlot == "HEAD", onClick = ::handleSlot)
                HeroDollView(heroId, heroName, modifier = Modifier.weight(1f).fillMaxWidth())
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
            items(pocketSlots, key = { it }) { base ->
                PocketSlot(base, equips, selectedSlot, onEquipClick, onEmptySlotClick)
            }
        }
        // A null pockets array counts as length 0, so the strip appears only when pocketCount is
        // positive or the array has entries.
        if (pocketCount > 0 || (pockets?.length() ?: 0) > 0) CombatPocketsStrip(pockets, pocketCount, selectedPocket, selectedSlot, onPocketEquipClick, onPocketClick)
    }
}
