/*
 * Supports a backpack and equipment screen: it routes a slot tap to an item or base callback,
 * draws a small filled bar for a current/max value, picks an icon for a bag group, and sorts bag
 * items held as JSONObject. The sort reads fields by key with optInt and optBoolean, so missing
 * keys count as zero or false.
 */
package ru.bradatro.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.CardGiftcard
import androidx.compose.material.icons.rounded.Category
import androidx.compose.material.icons.rounded.Diamond
import androidx.compose.material.icons.rounded.Handyman
import androidx.compose.material.icons.rounded.Inventory2
import androidx.compose.material.icons.rounded.LocalFireDepartment
import androidx.compose.material.icons.rounded.MenuBook
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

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
