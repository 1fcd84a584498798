/*
 * Draws one circular menu button: a dark disc, an image or a fallback settings glyph, two stacked
 * rings, an optional drop-down badge, and a one-line caption underneath. The lit flag drives
 * several choices at once (brighter gradient, thicker outer ring, matching inset ring, caption
 * colour and the pulse modifier), so they always stay in step. Taps go through one interaction
 * source shared by the press-scale effect and the click handler, and a haptic tick fires before
 * the caller's onClick runs.
 */
package ru.bradatro.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// A round gradient-bordered button with an optional image or icon and a label.
@Composable
private fun MenuButton(
    icon: Int?,
    title: String,
    lit: Boolean,
    hasMenu: Boolean,
    small: Boolean = false,
    onClick: () -> Unit
) {
    // The small variant shrinks the disc from 50 to 44 dp and, further down, the column width from
    // 64 to 60 dp, so the disc keeps 14 dp of side room either way.
    val size = if (small) 44.dp else 50.dp
    // remember keeps the same source across recompositions, so the press state read by pressScale
    // and clickable isn't lost when the button redraws.
    val source = remember { MutableInteractionSource() }
    val haptic = LocalHapticFeedback.current
    val round = CircleShape
    // Three stops from top to bottom; every lit stop is lighter than its unlit partner, so a lit
    // ring looks brighter.
    val border = Brush.verticalGradient(
        if (lit) listOf(Color(0xFFFFF3C4), Color(0xFFE9C05E), Color(0xFFB07A22))
        else listOf(Color(0xFFE6C374), Color(0xFFB4832D), Color(0xFF6E4A16))
    )
    // Modifier order matters here: pressScale and attentionPulse wrap everything after them, and
    // clickable sits after the horizontal padding but before the vertical padding, so the disc and
    // caption are both part of the tap area. With indication set to null no ripple is drawn,
    // leaving pressScale to show the press.
    Column(
        modifier = Modifier
            .pressScale(source)
            .attentionPulse(lit)
            .padding(horizontal = 2.dp)
            .width(if (small) 60.dp else 64.dp)
            .clickable(
                interactionSource = source,
                indication = null,
                onClick = {
                    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                    onClick()
                }
            )
            .padding(start = 0.dp, top = 4.dp, end = 0.dp, bottom = 2.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Children of this Box paint in order, with later ones on top: background disc, artwork,
        // outer ring, inset ring, then the badge.
        Box(
            modifier = Modifier.size(size),
            contentAlignment = Alignment.Center
        ) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clip(round)
                    .background(Color(0xFF140E08))
            )
            if (icon != null) {
                // Crop fills the circle without letterboxing, and the 3 dp padding keeps the
                // picture inside the ring.
                Image(
                    painter = painterResource(icon),
                    contentDescription = title,
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(3.dp)
                        .clip(round),
                    contentScale = ContentScale.Crop
                )
            } else {
                // With no image the glyph is sized at 52% of the disc, for example 26 dp on a 50
                // dp button.
                Icon(
                    imageVector = Icons.Default.Settings,
                    contentDescription = title,
                    modifier = Modifier.size(size * 0.52f),
                    tint = LD.gold
                )
            }
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .border(if (lit) 3.dp else 2.dp, border, round)
            )
            // This padding matches the outer ring's width (3 dp lit, 2 dp otherwise), so the thin
            // dark line starts right at the ring's inner edge.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(if (lit) 3.dp else 2.dp)
                    .border(0.6.dp, Color(0xB0000000), round)
            )
            if (hasMenu) {
                // The 5 dp offset makes the badge hang below the disc's lower edge; offset does
                // not change layout size, so the spacer and caption do not move.
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .offset(y = 5.dp)
                        .size(15.dp)
                        .clip(round)
                        .background(Color(0xFF140E08))
                        .border(1.dp, LD.gold, round),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.Default.ArrowDropDown,
                        contentDescription = null,
                        modifier = Modifier.size(15.dp),
                        tint = LD.gold
                    )
                }
            }
        }
        Spacer(modifier = Modifier.height(4.dp))
        // A single line with ellipsis keeps a long title from making the button taller; extra text
        // is cut off at the column width.
        Text(
            text = title,
            color = if (lit) Color(0xFFFFF3C4) else LD.text,
            fontSize = 10.sp,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}
