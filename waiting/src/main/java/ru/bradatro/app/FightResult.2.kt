/*
 * Draws the fight-result banner: a heading and tint chosen from the result code, which scales and
 * fades in once and then pulses. One repeating glow value drives the heading's opacity, size and
 * shadow, and the two gradient lines beside it. An optional one-line subtitle shows the result's
 * title underneath.
 */
package ru.bradatro.app

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.scaleIn
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun Banner(result: FResult?) {
    // A null result and any code other than win, draw or lose both fall to the generic heading;
    // the chosen Pair is split into text and color.
    val (text, color) = when (result?.result) {
        "win" -> "ПОБЕДА" to Color(0xFFFFD76A)
        "draw" -> "НИЧЬЯ" to Color(0xFFD8CBB4)
        "lose" -> "ПОРАЖЕНИЕ" to Color(0xFFE0604A)
        else -> "ИТОГИ БОЯ" to LD.gold
    }
    // Заголовок появляется один раз при первом показе.
    val state = remember { MutableTransitionState(false).apply { targetState = true } }
    Box(Modifier.fillMaxWidth().padding(top = 14.dp, bottom = 4.dp)) {
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            // The state starts false with its target set to true, so the enter animation runs on
            // first composition; because the state is remembered, recomposition does not replay
            // it.
            AnimatedVisibility(
                visibleState = state,
                enter = scaleIn(tween(380), initialScale = 0.6f) + fadeIn(tween(300)),
            ) {
                // Пульсирующее свечение заголовка и боковых линий.
                val glow by rememberInfiniteTransition(label = "win").animateFloat(
                    0.45f, 1f, infiniteRepeatable(tween(1200), RepeatMode.Reverse), label = "g",
                )
                // glow runs from 0.45 to 1 and back, 1200 ms each way; every value below is scaled
                // from it.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The left line fades from transparent into the tint and the right line
                    // mirrors it, so both lines lead toward the heading.
                    Box(
                        Modifier.width(36.dp).height(2.dp)
                            .background(Brush.horizontalGradient(listOf(Color.Transparent, color.copy(alpha = glow))))
                    )
                    // The shadow alpha follows glow * 0.55, which ranges from about 0.25 to 0.55.
                    Text(
                        text,
                        Modifier.padding(horizontal = 12.dp).graphicsLayer {
                            // Maps glow from 0.45..1 to an alpha of about 0.92..1; for example,
                            // 0.45 * 0.15 + 0.85 = 0.9175.
                            alpha = glow * 0.15f + 0.85f
                            // Scale stays within 0.989..1.0, a slight pulse that changes only
                            // drawing, so the layout does not shift.
                            scaleX = glow * 0.02f + 0.98f
                            scaleY = glow * 0.02f + 0.98f
                        },
                        color = color,
                        fontSize = 32.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Serif,
                        letterSpacing = 3.sp,
                        style = TextStyle(shadow = Shadow(color.copy(alpha = glow * 0.55f), blurRadius = 22f)),
                    )
                    Box(
                        Modifier.width(36.dp).height(2.dp)
                            .background(Brush.horizontalGradient(listOf(color.copy(alpha = glow), Color.Transparent)))
                    )
                }
            }
            // The subtitle is skipped when the result is null or its title is empty. It sits
            // outside AnimatedVisibility, so it appears at once without the enter animation.
            if (result != null && result.title.isNotEmpty()) {
                Text(
                    result.title,
                    Modifier.padding(horizontal = 48.dp, vertical = 2.dp),
                    color = LD.dim,
                    fontSize = 13.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
    }
}
