/*
 * Draws one cart row in a lazy list: the icon, then the title and price in a weighted column, then
 * either an amount stepper or a fixed count, then a delete button. Nothing is changed here. Edits
 * go out through onAmount and onDelete together with the row's cart entry, so the caller owns the
 * list and decides what to do.
 */
package ru.bradatro.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyItemScope.CartSheetItem(
    index: Int,
    items: List<SCart>,
    state: StoreState,
    onAmount: (SCart, Int) -> Unit,
    onDelete: (SCart) -> Unit
) {
    // The index must be within items, because an index out of range throws.
    val cart = items[index]
    val color = winQColor(cart.color)
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
            .background(Color(0x44000000)).padding(8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        WinIcon(cart.img, cart.color, 44.dp)
        Spacer(Modifier.width(8.dp))
        // The weight gives this column the leftover width, so a long title is cut with an ellipsis
        // and does not push the controls off the row.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(cart.title, color = color, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                maxLines = 2, overflow = TextOverflow.Ellipsis)
            PriceView(cart.price, LD.dim, 12, cart.amount)
        }
        // When the state is not editable, the amount is shown read-only, for example ×3 for an
        // amount of 3. Deleting is still offered.
        if (state.editable) {
            WinStepper(cart.amount, 1, 999) { onAmount(cart, it) }
        } else {
            Text("×${cart.amount}", color = LD.text, fontWeight = FontWeight.Bold)
        }
        IconButton({ onDelete(cart) }) { MIcon("delete") }
    }
}
