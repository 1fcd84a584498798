/*
 * Draws one equipment slot of a paperdoll as a square tile, either filled from an item object or
 * as an empty placeholder. When data is null, the slot key, base and label are derived from the
 * slot string. A click always hands the caller an EquipSlotData, and for an empty slot it builds
 * one with a null item. Filled tiles layer the item image, a "+toch" badge, a small dot marker and
 * a durability bar. Empty tiles show a placeholder icon and, outside compact mode, a short label.
 */
package ru.bradatro.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Тайл паперкуклы: один слот экипировки с картинкой предмета, маркером
 *  заточки, полосой прочности или заглушкой с иконкой и подписью слота. */
@Composable
private fun PaperdollSlotTile(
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
    val slotContext = remember(onClick, data, realSlot, realBase, shortName) {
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
        .clickable(onClick = slotContext),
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
