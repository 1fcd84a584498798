/*
 * Renders one tab of a bag tab strip as a lazy-list item lambda: the caller passes the tab list,
 * the active key and shared mutable states, and the returned lambda looks up the tab by index
 * (which must lie within items), styles it as active or inactive by comparing its key, and
 * attaches a click action built from those states. A count badge is drawn only for positive
 * counts.
 */
package ru.bradatro.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Одна вкладка сумки с цветным значком и счётчиком
internal fun BagTabItemContent(
    items: List<BagTabDef>,
    activeTabKey: String,
    external: MutableState<Boolean>,
    groupId: MutableIntState,
    slotFilter: MutableState<Pair<String, String>?>,
    targetPocketSlot: MutableState<Int?>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val def = items.get(index)
    val active = def.key == activeTabKey
    val shape = RoundedCornerShape(10.dp)
    val bg = if (active) {
        Brush.verticalGradient(
            colors = listOf(Color(0xFF725027), Color(0xFF472F14)),
        )
    } else {
        Brush.verticalGradient(
            colors = listOf(Color(0xFF281D13), Color(0xFF1A120B)),
        )
    }
    val onClick = remember(external, def, groupId) {
        // remember keeps one action across recompositions and rebuilds it only when external, def
        // or groupId change; the action receives the state holders themselves, so it acts on their
        // current values at click time.
        BagTabClickAction(def, slotFilter, targetPocketSlot, external, groupId)
    }
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        modifier = Modifier.run {
            // Clip comes first so the gradient, border and click ripple all follow the rounded
            // shape; padding comes last so the padded area is inside the clickable region.
            clip(shape)
            .background(bg)
            .border(
                width = if (active) 1.4.dp else 1.dp,
                color = if (active) LD.gold else Color(0xFF4B351D),
                shape = shape,
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 9.dp, vertical = 6.dp)
        },
    ) {
        Icon(
            def.icon,
            contentDescription = def.title,
            tint = if (active) WinTheme.goldTitle else LD.dim,
            modifier = Modifier.size(15.dp),
        )
        Text(
            text = def.title,
            color = if (active) WinTheme.goldLight else LD.text.copy(alpha = 0.85f),
            fontSize = 11.5.sp,
            fontWeight = if (active) FontWeight.Bold else FontWeight.Medium,
            maxLines = 1,
        )
        // Zero or negative counts hide the badge, so a tab with count 0 shows only icon and title.
        if (def.count > 0) {
            Text(
                text = def.count.toString(),
                color = if (active) Color(0xFF1A1108) else LD.dim,
                fontSize = 9.5.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.run {
                    // Clipping before background gives the badge rounded corners; padding after it
                    // keeps the fill under the digits.
                    clip(RoundedCornerShape(5.dp))
                .background(if (active) WinTheme.goldTitle else Color(0x55120B06))
                .padding(horizontal = 4.dp, vertical = 0.5.dp)
                },
            )
        }
    }
}

/**
 * A tap on a bag tab: the battle bag, or the tab's group, whose load the screen's effect then
 * runs. The doll's slot filter and pocket target are dropped with the old tab.
 */
internal class BagTabClickAction(
    private val def: BagTabDef,
    private val slotFilter: MutableState<Pair<String, String>?>,
    private val targetPocketSlot: MutableState<Int?>,
    private val external: MutableState<Boolean>,
    private val groupId: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        external.value = def.external
        if (!def.external) groupId.intValue = def.groupId
        slotFilter.value = null
        targetPocketSlot.value = null
    }
}
