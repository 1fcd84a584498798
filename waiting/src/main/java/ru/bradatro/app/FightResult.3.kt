/*
 * Private Compose styling helpers: a value-over-label chip, a gradient header strip with a
 * centered title, and a Modifier extension that styles a full-width rounded card.
 */
package ru.bradatro.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ---------------------------------------------------------------------------
// Общие мелочи
// ---------------------------------------------------------------------------

private val cardShape = RoundedCornerShape(16.dp)

/**
 * The caller's modifier is applied first, so any width or weight it sets decides the chip's size
 * before clipping, fill and border are drawn inside that area.
 */
@Composable
private fun StatChip(label: String, value: String, color: Color, modifier: Modifier) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0x40000000))
            .border(1.dp, Color(0x405A4128), RoundedCornerShape(12.dp))
            .padding(vertical = 7.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The value is drawn above its label, and maxLines = 1 keeps each from wrapping onto a
        // second line.
        Text(value, color = color, fontSize = 18.sp, fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Serif, maxLines = 1)
        Text(label, color = LD.dim, fontSize = 11.sp, maxLines = 1)
    }
}

@Composable
private fun CardHead(title: String) {
    // The box fills the width, paints a top-to-bottom gradient behind the title and centers it.
    Box(
        modifier = Modifier.fillMaxWidth()
            .background(Brush.verticalGradient(listOf(Color(0xFFA5231A), Color(0xFF6E120C))))
            .padding(vertical = 8.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(title, color = Color(0xFFFFE7A0), fontSize = 16.sp,
            fontWeight = FontWeight.Bold, fontFamily = FontFamily.Serif, letterSpacing = 1.sp)
    }
}

/**
 * Clipping comes before the background so the gradient is cut to the rounded shape; the border
 * reuses cardShape so its outline follows the same corners, and padding is left to callers.
 */
private fun Modifier.card(): Modifier = this
    .fillMaxWidth()
    .clip(cardShape)
    .background(Brush.verticalGradient(listOf(Color(0xFF2E2216), Color(0xFF221810))))
    .border(1.dp, Color(0xFF6E4F2A), cardShape)
