/*
 * Compose helpers that animate or decorate UI elements. Animated values are read inside
 * graphicsLayer or Canvas lambdas, so each frame updates the layer or the drawing. The pulse and
 * the ring run endless transitions, while the stagger animates once toward its target. The bar
 * background is a fixed gradient with no animation.
 */
package ru.bradatro.app

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp

/** Пульс прозрачности и масштаба; применяется, только если enabled. */
@Composable
fun Modifier.attentionPulse(enabled: Boolean): Modifier {
    val t = rememberInfiniteTransition(label = "pulse")
    val a by t.animateFloat(
        0.6f, 1f,
        infiniteRepeatable(tween(900, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "a",
    )
    // The transition is created before this check, so it keeps running and its remembered state
    // survives toggling enabled.
    if (!enabled) return this
    return graphicsLayer {
        alpha = a
        // Scale follows alpha: at a = 0.6 it is 0.988, and at a = 1 it is 1.
        val s = 0.97f + 0.03f * a
        scaleX = s
        scaleY = s
    }
}

/** Каскадное появление элемента: fade + лёгкий slide-up и масштаб, тайминг от индекса. */
@Composable
fun Modifier.staggerIn(index: Int, visible: Boolean = true): Modifier {
    // Only the duration varies with index, not a delay. Index 13 gives 13 % 12 = 1, so 330 ms. The
    // modulo caps durations at 630 ms for long lists.
    val p by animateFloatAsState(
        targetValue = if (visible) 1f else 0f,
        animationSpec = tween(300 + (index % 12) * 30, easing = FastOutSlowInEasing),
        label = "stagger",
    )
    return graphicsLayer {
        alpha = p
        // Offset is in pixels: 16 px down at p = 0, falling to zero at p = 1.
        translationY = (1f - p) * 16f
        val s = 0.9f + 0.1f * p
        scaleX = s
        scaleY = s
    }
}

/** Расходящееся кольцо вокруг содержимого, пока active. */
@Composable
fun PulseRing(active: Boolean, diameter: Dp, content: @Composable BoxScope.() -> Unit) {
    val t = rememberInfiniteTransition(label = "ring")
    val p by t.animateFloat(
        0f, 1f,
        infiniteRepeatable(tween(1400, easing = LinearEasing), RepeatMode.Restart),
        label = "p",
    )
    Box(Modifier.size(diameter), contentAlignment = Alignment.Center) {
        if (active) {
            Canvas(Modifier.fillMaxSize()) {
                // The radius spans 0.72 to 1.12 of half the diameter. A 100 px box gives 36 to 56
                // px, so the ring grows past the box edge.
                val r = diameter.toPx() / 2f * (0.72f + 0.4f * p)
                // Alpha reaches zero as p nears 1, which hides the jump back to 0 under Restart.
                drawCircle(LD.gold.copy(alpha = 0.5f * (1f - p)), radius = r)
                drawCircle(LD.ember.copy(alpha = 0.2f * (1f - p)), radius = r * 1.08f)
            }
        }
        // Content is emitted after the Canvas, so it draws on top of the ring.
        content()
    }
}

/** Фон полосы: вертикальный тёмный градиент. */
@Composable
fun Modifier.livingBar(): Modifier = drawBehind {
    drawRect(Brush.verticalGradient(listOf(Color(0xFF3A2A1C), Color(0xFF241910), Color(0xFF1A140E))))
}
