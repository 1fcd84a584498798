/*
 * Two private composables draw a round gradient coin beside a bold serif number, and a clickable
 * item row with an image slot, title and count. The item row is tinted throughout by one color
 * derived from the item.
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Round coin icon with a large amount beside it
@Composable
private fun CoinBig(n: Int, color: Color) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The coin's radial gradient runs from the full caller color at the center to the same
        // color at 55% alpha at the edge, ringed by a half-transparent black border.
        Box(
            Modifier.size(16.dp).clip(CircleShape)
                .background(Brush.radialGradient(listOf(color, color.copy(alpha = 0.55f))))
                .border(1.dp, Color(0x80000000), CircleShape)
        )
        Spacer(Modifier.width(5.dp))
        Text(
            n.toString(), color = LD.text, fontSize = 18.sp, fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Serif
        )
    }
}

@Composable
private fun ItemTile(item: FItem, modifier: Modifier, onClick: () -> Unit) {
    // One qualityColor lookup feeds both borders and the title text, so they always match.
    val qc = qualityColor(item.color)
    Row(
        modifier = modifier.clip(RoundedCornerShape(12.dp)).background(Color(0x40000000))
            .border(1.dp, qc.copy(0.7f), RoundedCornerShape(12.dp)).clickable(onClick = onClick).padding(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier.size(46.dp).clip(RoundedCornerShape(10.dp))
                .background(Brush.radialGradient(listOf(Color(0xFF4A3520), Color(0xFF140E08)))).border(1.5.dp,
                qc, RoundedCornerShape(10.dp)), contentAlignment = Alignment.Center
        ) { if (item.img.isNotEmpty()) NetImage(item.img, Modifier.size(40.dp)) }
        Spacer(Modifier.width(8.dp))
        // weight(1f) gives the text the width left after the 46dp icon and 8dp spacer. Long titles
        // wrap to two lines, then end in an ellipsis.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            Text(
                item.title, color = qc, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 2,
                lineHeight = 15.sp, overflow = TextOverflow.Ellipsis
            )
            // A cnt of 3 shows as "× 3".
            Text("× ${item.cnt}", color = LD.text, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
    }
}
