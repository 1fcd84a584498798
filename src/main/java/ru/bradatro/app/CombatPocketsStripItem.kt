/*
 * Renders one cell of a strip of combat pockets as a 34dp tile. It takes a lazy-list item scope
 * and an index, and reads the pocket's contents from bySlot, which is keyed by one-based slot
 * number. Each JSONObject there supplies color, img and cnt. A filled pocket shows its image and a
 * count badge, and an empty one shows its slot number. A tap goes to onPocketClick for a filled
 * pocket or to onEmptyPocketClick for an empty one, and a null callback makes that tap do nothing.
 */
package ru.bradatro.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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

import org.json.JSONObject

class CombatPocketsStripItem(
    private val bySlot: HashMap<Int, JSONObject>,
    private val activePocketSlot: Int?,
    private val activeSlotFilter: String?,
    private val onPocketClick: ((JSONObject, Int) -> Unit)?,
    private val onEmptyPocketClick: ((Int) -> Unit)?
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Lazy indices start at 0 while pocket slots start at 1, so index 0 maps to slot 1 and
        // index 5 to slot 6.
        val slot = index + 1
        // A slot with no entry in bySlot is treated as an empty pocket everywhere below.
        val obj = bySlot[slot]
        // Without an active pocket, empty pockets are highlighted while the EFFECT filter is on
        val selected = if (activePocketSlot != null) {
            // An active pocket takes priority, so only that slot is selected whatever the filter
            // says.
            activePocketSlot == slot
        } else {
            activeSlotFilter == "EFFECT" && obj == null
        }
        // The border tone comes from the item's color field through winQColor, and empty pockets
        // fall back to a fixed brown.
        val tone = if (obj != null) winQColor(str(obj, "color")) else Color(0xFF4F3922)
        val shape = RoundedCornerShape(8.dp)
        val emptyGradient = Brush.verticalGradient(
            listOf(Color(0xCC21160E), Color(0xCC130C07))
        )
        val filledGradient = Brush.radialGradient(
            listOf(Color(0xFF46321D), Color(0xFF160F09))
        )

        Box(
            modifier = Modifier
                .size(34.dp)
                .clip(shape)
                .then(
                    if (obj != null) Modifier.background(filledGradient)
                    else Modifier.background(emptyGradient)
                )
                .border(
                    width = if (selected) 1.25.dp else if (obj != null) 1.25.dp else 0.9.dp,
                    color = if (selected) WinTheme.goldTitle else tone.copy(alpha = 0.85f),
                    shape = shape
                )
                .clickable {
                    // The obj captured in this composition picks the callback, so filled and empty
                    // taps never cross.
                    if (obj != null) {
                        onPocketClick?.invoke(obj, slot)
                    } else {
                        onEmptyPocketClick?.invoke(slot)
                    }
                },
            contentAlignment = Alignment.Center
        ) {
            if (obj != null) {
                val img = str(obj, "img")
                // A blank image string skips the image and leaves only the count badge, if there
                // is one.
                if (img.isNotBlank()) {
                    NetImage(img, Modifier.size(28.dp))
                }
                // A missing cnt counts as 1, so the bottom-end badge appears only for stacks of
                // two or more.
                val cnt = obj.optInt("cnt", 1)
                if (cnt > 1) {
                    Text(
                        text = cnt.toString(),
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .clip(RoundedCornerShape(topStart = 4.dp))
                            .background(Color(0xCC120B06))
                            .padding(horizontal = 2.5.dp, vertical = 0.dp),
                        color = Color.White,
                        fontSize = 8.sp,
                        fontWeight = FontWeight.ExtraBold
                    )
                }
            } else {
                // An empty pocket shows its one-based slot number, in gold when selected by the
                // active slot or the EFFECT filter.
                Text(
                    text = slot.toString(),
                    color = if (selected) WinTheme.goldTitle else Color(0xFF7B6042),
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
