/*
 * Sets up the app's dark Material 3 theme and a family of composables that share one look: an
 * animated winter backdrop, a haloed logo, framed panels, a header bar, a gold-outlined button and
 * an engraved title. All colours come from LD, so the theme's colour scheme and the hand-drawn
 * pieces stay consistent. LDTheme wraps a screen so MaterialTheme values reach everything inside
 * it. The other composables set their colours and fonts directly and do not read the theme.
 * GoldButton pairs pressScale with its own interaction source to get press feedback without a
 * ripple.
 */
package ru.bradatro.app

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun LDTheme(content: @Composable () -> Unit) {
    // Only three styles on the default Typography are overridden. Every other style keeps its
    // Material defaults, so text using, for example, bodyMedium stays sans-serif.
    val base = Typography()
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = LD.gold,
            onPrimary = LD.ink,
            secondary = LD.copper,
            background = LD.bg,
            onBackground = LD.text,
            surface = LD.panelSolid,
            onSurface = LD.text,
            surfaceVariant = LD.panel2,
            onSurfaceVariant = LD.dim,
            error = LD.danger,
        ),
        typography = base.copy(
            headlineSmall = base.headlineSmall.copy(
                fontFamily = FontFamily.Serif, fontWeight = FontWeight.Bold, letterSpacing = 0.8.sp
            ),
            titleLarge = base.titleLarge.copy(fontFamily = FontFamily.Serif, fontWeight = FontWeight.Bold),
            labelLarge = base.labelLarge.copy(
                fontFamily = FontFamily.Serif, fontWeight = FontWeight.Bold, letterSpacing = 0.4.sp
            ),
        ),
        content = content,
    )
}

// пропорция логотипа
const val LOGO_RATIO = 2.4f

/**
 * Gives press feedback by shrinking the drawn layer to 94% while the source reports a press, then
 * animating back on release. graphicsLayer scales only the drawing, so layout size and touch area
 * stay the same and neighbours don't shift. It reacts only if the same InteractionSource is passed
 * to the clickable that produces the presses.
 */
@Composable
fun Modifier.pressScale(src: InteractionSource): Modifier {
    val pressed by src.collectIsPressedAsState()
    val s by animateFloatAsState(if (pressed) 0.94f else 1f, label = "press")
    return graphicsLayer { scaleX = s; scaleY = s }
}

/** Анимированный фон: зимний пейзаж + частицы/зимняя пелена. */
@Composable
fun LDBackdrop(modifier: Modifier = Modifier, content: @Composable BoxScope.() -> Unit) {
    // One infinite transition drives both values, so they run from a single clock. t loops 0→1
    // over 16 s and then restarts. p swings between 0.5 and 1, taking 2.8 s in each direction.
    val transition = rememberInfiniteTransition(label = "bg")
    val t by transition.animateFloat(
        0f, 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(16_000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "d"
    )
    val p by transition.animateFloat(
        0.5f, 1f,
        animationSpec = infiniteRepeatable(tween(2800, easing = LinearEasing), RepeatMode.Reverse),
        label = "p"
    )
    Box(modifier, contentAlignment = Alignment.Center) {
        // зимний пейзаж
        Image(
            painter = painterResource(R.drawable.ld_login_bg_winter),
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxSize()
        )

        // слой: зимние частицы/пелена
        Canvas(Modifier.fillMaxSize()) {
            // плывущее ледяное сияние
            // The gradient and the circle use the same center and radius, so the glow fades out
            // exactly at the circle edge. The center drifts from 55% to 70% of the width over one
            // t cycle and bobs vertically by ±4% of the height, since t*6.28 spans about one sine
            // period. At restart it jumps back to its starting point.
            drawCircle(
                brush = Brush.radialGradient(
                    listOf(LD.ice.copy(alpha = 0.18f * p), Color.Transparent),
                    center = Offset(size.width * (0.55f + 0.15f * t), size.height * (0.28f + 0.04f * kotlin.math.sin(t * 6.28f))),
                    radius = size.minDimension * 0.7f
                ),
                radius = size.minDimension * 0.7f,
                center = Offset(size.width * (0.55f + 0.15f * t), size.height * (0.28f + 0.04f * kotlin.math.sin(t * 6.28f)))
            )
            // «снежинки» — дешёвый процедурный слой
            for (i in 0 until 42) {
                // Adding a per-flake phase and wrapping with % 1 keeps every flake on screen and
                // makes the loop seamless, because t = 1 and t = 0 give the same position.
                // Example: i = 30 at t = 0.5 gives 0.5 + 1.11 = 1.61, so fall = 0.61, which is 61%
                // of the way down the screen.
                val fall = (t + i * 0.037f) % 1f
                // 47 shares no factor with 100, so the 42 flakes fall in 42 distinct columns. For
                // example, i = 1 gives (47 + 13) % 100 = 60, which is 60% of the width.
                val x = size.width * (((i * 47 + 13) % 100) / 100f)
                val y = size.height * fall
                // The radius cycles through 1.2, 1.9, 2.6 and 3.3 px as i % 4 goes from 0 to 3.
                val rr = 1.2f + (i % 4) * 0.7f
                // Base alpha is 0.25, 0.37 or 0.49 depending on i % 3. It is then scaled by 0.775
                // to 1.0 as p pulses, so the flakes twinkle in step with the aura.
                drawCircle(Color.White.copy(alpha = (0.25f + (i % 3) * 0.12f) * (0.55f + 0.45f * p)), rr, center = Offset(x, y))
            }
            // затемнение сверху и снизу, чтобы текст читался
            drawRect(
                brush = Brush.verticalGradient(
                    listOf(Color(0x99060C14), Color.Transparent, Color(0xEE050A12))
                )
            )
        }
        // Content is composed after the image and the Canvas, so it draws above every background
        // layer.
        content()
    }
}

/** Логотип без бара: изображение с мягким ореолом. */
@Composable
fun LDLogo(modifier: Modifier = Modifier) {
    // The Box takes the size of its larger child. The halo Canvas is wider than the logo (88% vs
    // 78% of the width) and fixed at 120 dp tall, so the glow reaches past the logo's sides.
    Box(modifier, contentAlignment = Alignment.Center) {
        // Мягкое ореол‑поле, чтобы логотип «плыл» в атмосфере
        Canvas(Modifier.fillMaxWidth(0.88f).height(120.dp)) {
            // The gradient radius is 72% of the canvas's smaller side, which is the 120 dp height
            // whenever the canvas is wider than it is tall.
            drawOval(
                brush = Brush.radialGradient(
                    listOf(
                        LD.ice.copy(alpha = 0.28f),
                        LD.gold.copy(alpha = 0.08f),
                        Color.Transparent
                    ),
                    radius = size.minDimension * 0.72f,
                    center = center
                )
            )
        }
        Image(
            painter = painterResource(R.drawable.ld_brand_logo),
            contentDescription = "BradaTro",
            contentScale = ContentScale.Fit,
            modifier = Modifier
                .fillMaxWidth(0.78f)
                .padding(vertical = 4.dp)
        )
    }
}

/** Панель: текстура под затемнением + тонкая «бронзовая» рамка с двойным контуром */
@Composable
fun LDPanel(modifier: Modifier = Modifier, content: @Composable BoxScope.() -> Unit) {
    // One shape is reused for the clip and the outer border, so both follow the same 16 dp
    // corners.
    val shape = RoundedCornerShape(16.dp)
    Box(
        modifier
            .clip(shape)
            .border(1.dp, LD.gold.copy(alpha = 0.35f), shape)
            .drawWithContent {
                drawContent()
                // внутренняя тонкая рамка, поверх текстуры и затемнения
                drawRoundRect(
                    brush = Brush.linearGradient(
                        listOf(LD.goldHi.copy(alpha = 0.35f), LD.iron, LD.copper.copy(alpha = 0.4f))
                    ),
                    cornerRadius = CornerRadius(16.dp.toPx()),
                    style = Stroke(1.5.dp.toPx())
                )
            },
        contentAlignment = Alignment.TopStart
    ) {
        // The texture and the overlay use matchParentSize, so they don't take part in measurement.
        // The panel's size comes from the padded content box and the modifier passed in.
        Image(
            painter = painterResource(R.drawable.ld_panel_frame),
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.matchParentSize()
        )
        // A translucent dark layer over the texture keeps the panel's text readable.
        Box(
        modifier = Modifier
            .matchParentSize()
            .background(Color(0xCC0E1620))
        )
        Box(
            modifier = Modifier.padding(18.dp),
            contentAlignment = Alignment.TopStart
        ) { content() }
    }
}

@Composable
fun LDHeaderBar(
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit
) {
    // The bar is always full width and 48 dp tall, whatever width the caller's modifier sets. The
    // image is cropped to fill it.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(48.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Image(
            painter = painterResource(R.drawable.ld_hud_bar),
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxSize()
        )
        // The translucent overlay also holds the content, centring it vertically at the start
        // edge. It adds no padding, so callers must inset their own content.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0x66000000)),
            contentAlignment = Alignment.CenterStart
        ) {
            content()
        }
    }
}

/** Главная кнопка: однострочная, с компактным вариантом и индикатором занятости */
@Composable
fun GoldButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    busy: Boolean = false,
    compact: Boolean = false,
    enabled: Boolean = true,
    ok: Boolean = false
) {
    // ok draws the button green, for a confirming action; otherwise it is gold.
    val tone = if (ok) LD.green else LD.gold
    // remember keeps the same source across recompositions, so pressScale and clickable observe
    // and report the same presses.
    val src = remember { MutableInteractionSource() }
    // Modifier order matters here. clip comes first, so the background and border are rounded. The
    // clickable has a null indication, so the scale is the only press feedback. padding comes
    // last, so it insets only the label or spinner.
    Box(
        modifier
            .height(if (compact) 42.dp else 46.dp)
            .clip(RoundedCornerShape(10.dp))
            .pressScale(src)
            .background(
                Brush.verticalGradient(
                    listOf(Color(0x553A2919), Color(0x4422170D))
                )
            )
            .border(1.2.dp, tone.copy(alpha = if (busy || !enabled) 0.45f else 0.9f), RoundedCornerShape(10.dp))
            .clickable(src, indication = null, enabled = enabled && !busy, onClick = onClick)
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center
    ) {
        // While busy, the click is disabled, the border dims to 45% alpha and a spinner replaces
        // the label, so the button cannot fire again until busy turns false. A disabled button
        // dims its border and label the same way and ignores clicks.
        if (busy) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                strokeWidth = 2.dp,
                color = tone
            )
        } else {
            // A single line with an ellipsis keeps the fixed-height button from growing. The
            // compact variant uses 13 sp text instead of 14 sp, to match its 42 dp height.
            Text(
                text = text,
                color = if (enabled) tone else tone.copy(alpha = 0.5f),
                fontFamily = FontFamily.Serif,
                fontWeight = FontWeight.Bold,
                fontSize = if (compact) 13.sp else 14.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/** Главная кнопка: золотая заливка, тёмное содержимое (текст или индикатор). */
@Composable
fun LDButton(
    onClick: () -> Unit,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit
) {
    Button(
        onClick = onClick, enabled = enabled, modifier = modifier.height(48.dp),
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = LD.gold, contentColor = LD.ink,
            disabledContainerColor = LD.gold.copy(alpha = 0.55f), disabledContentColor = LD.ink,
        ),
    ) {
        ProvideTextStyle(TextStyle(fontFamily = FontFamily.Serif, fontWeight = FontWeight.Bold, fontSize = 15.sp)) { content() }
    }
}

/** Заголовок в стиле «выгравировано» */
@Composable
fun LDTitle(text: String, modifier: Modifier = Modifier) {
    // The explicit colour, font and size are merged over the style argument. The style therefore
    // contributes only the blurred glow shadow and the wide letter spacing.
    Text(
        text = text,
        modifier = modifier,
        color = LD.goldHi,
        fontFamily = FontFamily.Serif,
        fontWeight = FontWeight.Bold,
        fontSize = 22.sp,
        style = TextStyle(
            shadow = Shadow(LD.ember.copy(alpha = 0.5f), blurRadius = 12f),
            letterSpacing = 1.2.sp
        )
    )
}
