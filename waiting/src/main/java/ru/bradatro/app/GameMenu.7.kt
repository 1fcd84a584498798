/*
 * Shows a full-screen editor where the user picks which menu entries appear on the panel above the
 * game and in what order. The composable holds no state of its own: it reads the current selection
 * from `keys` and reports every change as a whole new list through `onChange`, so the caller must
 * store that list and pass it back in to see the update. The position of a key in the list is its
 * panel order, and each selected tile shows that position as a badge.
 */
package ru.bradatro.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun TopBarEditor(entries: List<MEntry>, keys: List<String>, onChange: (List<String>) -> Unit, onClose: () -> Unit) {
    // Header row and hint keep their natural height, while the grid's weight gives it all the
    // remaining height so it scrolls alone.
    Column(Modifier.fillMaxSize().background(LD.bg)) {
        Row(
            Modifier.fillMaxWidth().background(LD.panel).padding(start = 14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("Панель значков", color = LD.gold, fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Serif, modifier = Modifier.weight(1f))
            // Reset sends the `TopBarPrefs.DEFAULT` list through the same `onChange` path as a
            // tap, so the caller handles both alike.
            TextButton(onClick = { onChange(TopBarPrefs.DEFAULT) }) { Text("Сброс", color = LD.gold) }
            TextButton(onClick = onClose) { Text("Готово", color = LD.gold, fontWeight = FontWeight.Bold) }
        }
        Text(
            "Нажмите на значок, чтобы вынести его на панель над игрой или убрать. Порядок — в порядке выбора.",
            color = LD.dim, fontSize = 12.sp,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp)
        )
        // Adaptive 72dp columns fit as many 64dp tiles (plus 4dp padding per side) as the screen
        // width allows.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(72.dp), contentPadding = PaddingValues(horizontal = 6.dp, vertical = 4.dp),
            modifier = Modifier.weight(1f).fillMaxWidth()
        ) {
            // The "a_set" entry is never offered for the panel
            items(entries.filter { it.key != "a_set" }, key = { it.key }) { e ->
                val order = keys.indexOf(e.key); val on = order >= 0
                // A tap appends an unselected key to the end or removes a selected one. For
                // example, with keys [a, b], tapping c gives [a, b, c]; tapping a then gives [b,
                // c].
                Box(
                    Modifier.padding(4.dp).size(64.dp).clip(RoundedCornerShape(8.dp))
                        .background(if (on) LD.gold.copy(alpha = 0.16f) else LD.bg)
                        .border(1.dp, if (on) LD.gold else LD.divider, RoundedCornerShape(8.dp))
                        .clickable { onChange(if (on) keys - e.key else keys + e.key) },
                    contentAlignment = Alignment.Center
                ) {
                    Icon(e.icon, e.label, tint = if (on) LD.gold else LD.faint, modifier = Modifier.size(26.dp))
                    // The badge is indexOf plus one, so the first key shows 1. Removing a key
                    // renumbers every tile after it.
                    if (on) Text("${order + 1}", color = LD.gold, fontSize = 10.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.align(Alignment.TopEnd).padding(3.dp))
                }
            }
        }
    }
}
