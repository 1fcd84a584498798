/*
 * Renders one row of a letter list inside a lazy list. The class holds the letters and an open
 * callback, and its invoke operator takes the letter at the given index. It lays out an icon box,
 * then a text column with the subject, the sender and time, and optional cash-on-delivery and rest
 * lines. The unread flag sets the border width and colour, the dot before the subject and the
 * bolder subject text. Tapping anywhere on the row passes that letter to onOpen.
 */
package ru.bradatro.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Date

/** Строка списка писем: фон, рамка, открытие письма по нажатию */
internal class LetterItemContent(
    private val items: List<MLetter>,
    private val onOpen: (MLetter) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
            // The index must be a valid position in items; an out-of-range index makes this lookup
            // throw.
            val letter = items[index]
    // In the icon box's border, the inner it in the let block refers to the attached item, not the
    // letter, and a letter without an item falls back to the brown border.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
            .background(Brush.verticalGradient(listOf(Color(0xFF2E2216), Color(0xFF221810))))
            .border(if (letter.unread) 1.5f.dp else 1.dp, if (letter.unread) LD.gold else WinTheme.cardBorder, RoundedCornerShape(14.dp))
            .clickable(onClick = MailLetterOpen(onOpen, letter)).padding(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Прикреплённый предмет, деньги или значок письма
        Box(
            Modifier.size(48.dp).clip(RoundedCornerShape(10.dp))
                .background(Brush.radialGradient(listOf(Color(0xFF4A3520), Color(0xFF140E08))))
                .border(1.5f.dp, letter.item?.let { winQColor(it.color) } ?: WinTheme.cardBorder, RoundedCornerShape(10.dp)),
            contentAlignment = Alignment.Center
        ) {
            // A picture shows only when an item exists and has a non-empty image name; an item
            // with an empty image falls through to the coin or envelope branches.
            if (letter.item != null && letter.item.img.isNotEmpty()) GameImg(letter.item.img, Modifier.size(42.dp))
            else if (letter.money != null) Box(Modifier.size(22.dp).clip(CircleShape).background(Brush.radialGradient(listOf(Color(0xFFF2C84B), Color(0xFF9A6A22)))))
            else Text("✉", color = if (letter.unread) LD.gold else LD.dim, fontSize = 24.sp)
        }
        Spacer(Modifier.width(10.dp))
        // Weight 1f gives the text column all the width left after the 48dp box and 10dp spacer,
        // so long subjects ellipsize instead of widening the row.
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (letter.unread) { Box(Modifier.size(8.dp).clip(CircleShape).background(LD.gold)); Spacer(Modifier.width(6.dp)) }
                // A blank or whitespace-only subject is replaced with the fallback title.
                Text(letter.subject.ifBlank { "Без темы" }, color = if (letter.unread) Color(0xFFFFF0A0) else LD.text,
                    fontSize = 15.sp, fontWeight = if (letter.unread) FontWeight.Bold else FontWeight.Medium,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // Time is multiplied by 1000 because Date takes milliseconds, so a stored 60 becomes
            // 60000 ms; system letters replace the sender and level with a fixed label.
            Text((if (letter.system) "Системное сообщение" else "${letter.from} [${letter.fromLevel}]") + "  ·  " + dateFmt.format(Date(letter.time * 1000)),
                color = LD.dim, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The cash-on-delivery marker appears only for cod letters, between the meta line and
            // rest.
            if (letter.cod) Text("Наложенный платёж", color = Color(0xFFFF9A6A), fontSize = 11.sp, fontWeight = FontWeight.Bold)
            // Rest is drawn on every row, even when empty, indented 6dp at 70% of the dim colour's
            // opacity.
            Text(letter.rest, color = LD.dim.copy(alpha = 0.7f), fontSize = 10.sp, modifier = Modifier.padding(start = 6.dp))
        }
    }
    }
}
