/*
 * Renders one selectable tab chip for an item of a lazy list. The instance holds the tabs, the
 * active tab id and a selection callback, and invoke picks the tab by index and styles background,
 * border and text by whether its id equals the active id. Tapping only passes the tab to onSelect,
 * so the highlight moves only when a new instance is built with another active id.
 */
package ru.bradatro.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class WinTabsItem(
    private val items: List<MTab>,
    private val active: String,
    private val onSelect: (MTab) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or the lookup throws.
        val t = items[index]
        // Selection compares ids, so every tab sharing the active id is highlighted.
        val sel = t.id == active
        // One shape both clips the background and outlines the border, so their corners match.
        val shp = RoundedCornerShape(10.dp)
        Box(
            Modifier.clip(shp)
                .background(
                    brush = if (sel) Brush.verticalGradient(
                        listOf(
                            Color(0xFF6B4C26),
                            Color(0xFF473015)
                        )
                    )
                    else Brush.verticalGradient(
                        listOf(
                            Color(0xFF281D13),
                            Color(0xFF1D150D)
                        )
                    )
                )
                .border(
                    if (sel) 1.5.dp else 1.dp,
                    if (sel) LD.gold else Color(0xFF4D371F),
                    shp
                )
                .clickable { onSelect(t) }
                .padding(horizontal = 13.dp, vertical = 7.dp),
            Alignment.TopStart,
        ) {
            // maxLines = 1 keeps a long title to a single line.
            Text(
                t.title,
                color = if (sel) WinTheme.goldLight else LD.dim,
                fontSize = 13.sp,
                fontWeight = if (sel) FontWeight.Bold else FontWeight.Medium,
                maxLines = 1
            )
        }
    }
}
