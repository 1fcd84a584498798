/*
 * Draws the panel of an animated sheet. It is a column with rounded top corners, the themed
 * background brush and a translucent gold border. The caller's content sits inside it, aligned to
 * the top and start. The AnimatedVisibilityScope receiver is accepted but not used.
 */
package ru.bradatro.app

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

internal class WinSheetContent(
    private val content: @Composable ColumnScope.() -> Unit
) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        // The same shape is used for the clip and for the border, so the fill and the outline
        // share rounded top corners while the bottom corners stay square. The modifier order
        // matters. fillMaxWidth followed by widthIn caps the panel at 560 dp on wide screens.
        // Because the navigation-bar inset and the 16 dp padding come after the border and the
        // clickable, they lie inside the outline and inside the area that absorbs taps.
        val shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp)
        // Пустой clickable без индикации поглощает нажатия по самому листу.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .widthIn(max = 560.dp)
                .clip(shape)
                .background(WinTheme.bgBrush)
                .border(1.5.dp, LD.gold.copy(alpha = 0.65f), shape)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                ) {}
                .navigationBarsPadding()
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) { content() }
    }
}
