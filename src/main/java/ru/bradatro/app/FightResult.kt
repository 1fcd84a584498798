/*
 * Shows the outcome of a finished fight as a full-screen overlay, loading it by polling
 * FightApi.load until the result is no longer pending and its drop is ready. FightResultSheet
 * keeps the loaded FResult and a failure flag in state keyed by fightId, so a new fightId resets
 * both and restarts polling. Once data exists it draws the banner, the player's own stat chips, a
 * scrolling list with a header and one section per team, and a footer of action buttons. Until
 * then it shows a spinner, or an error with a fallback button. Every way out, including Back, goes
 * through onAction.
 */
package ru.bradatro.app

import android.graphics.Color as AndroidColor
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.scaleIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.ColorUtils
import kotlinx.coroutines.delay
import kotlinx.serialization.Serializable

private val cardShape = RoundedCornerShape(16.dp)

private fun qualityColor(hex: String): Color {
    // Accept colours with or without the leading "#"; unparsable ones fall back to grey.
    val cleaned = runCatching {
        AndroidColor.parseColor(
            if (hex.startsWith("#")) hex else "#$hex"
        )
    }.getOrDefault(0xFF888888.toInt())
    // Lift very dark qualities so they stay readable on dark UI.
    val hsl = FloatArray(3)
    ColorUtils.colorToHSL(cleaned, hsl)
    // Only lightness is raised; hue and saturation are kept. A colour with lightness 0.30 comes
    // back at 0.62, while one at 0.80 is returned unchanged.
    if (hsl[2] < 0.62f) { hsl[2] = 0.62f }
    return Color(ColorUtils.HSLToColor(hsl))
}

/** Full-screen overlay shown after a battle: outcome banner, the player's own stats, the team
 *  tables and the action buttons. Back continues with the first offered action, or to the area. */
@Composable
fun FightResultSheet(
    fightId: Int,
    onAction: (FAction) -> Unit,
    onItem: (Int) -> Unit,
    onPlayerInfo: (FPlayer) -> Unit,
) {
    // Both states are keyed by fightId, so switching fights clears the old result and the failure
    // flag.
    var data by remember(fightId) { mutableStateOf<FResult?>(null) }
    var failed by remember(fightId) { mutableStateOf(false) }
    // Poll until the result is final and its drop is ready (up to 14 reads, 1.2s apart).
    LaunchedEffect(fightId) {
        repeat(14) {
            val r = runCatching { FightApi.load(fightId) }.getOrNull()
            // A failed read sets failed only while nothing has loaded, so a later error never
            // hides data already shown. Pending results are skipped, so data stays null until a
            // final result arrives. Each final read replaces the previous one.
            if (r == null) { if (data == null) failed = true } else if (!r.pending) data = r
            // The early exit needs both a final result and a ready drop. Otherwise polling runs
            // all 14 rounds, each followed by a delay, which is about 16.8 s at most, and the last
            // data read stays on screen.
            if (r != null && !r.pending && r.dropReady) return@LaunchedEffect
            delay(1_200)
        }
    }
    val fallback = FAction("area", "В локацию", "/area.php")

    // Before anything loads, or when the result offers no actions, Back uses the fallback.
    // Otherwise it picks the first offered action, which is also the leftmost footer button.
    BackHandler { data?.let { onAction(it.actions.firstOrNull() ?: fallback) } ?: onAction(fallback) }

    // The state starts hidden with a target of visible, so the enter animation plays on first
    // composition. It is remembered without a key, so a new fightId does not replay it.
    val visibleState = remember { MutableTransitionState(false).apply { targetState = true } }
    Box(
        Modifier.fillMaxSize()
            .background(WinTheme.bgBot)
            // Swallow taps only — the sheet can't be dismissed by touching outside.
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = { },
            ),
        contentAlignment = Alignment.TopStart
    ) {
        // The content rises from one sixth of its own height below its place, sliding over 320 ms
        // and fading in over 240 ms.
        AnimatedVisibility(
            visibleState = visibleState,
            enter = slideInVertically(tween(320)) { it / 6 } + fadeIn(tween(240)),
        ) {
        Column(
            Modifier
                .fillMaxSize()
                .background(WinTheme.bgBrush)
                .systemBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The delegated state is copied into a local so the null check below can smart-cast
            // it.
            val d = data
            Banner(d)

            if (d != null) {
                // The player's own stat row.
                val me = d.teams.flatMap { (_, list) -> list }.firstOrNull { it.me }
                // "me" is the first player across all teams flagged as the player. If no one is
                // flagged, the whole stat row is left out.
                if (me != null) {
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        StatChip("Урон", me.dmg.toString(), Color(0xFFFF8A6A), Modifier.weight(1f))
                        StatChip("Убийств", me.kills.toString(), Color(0xFFFFD27A), Modifier.weight(1f))
                        // The larger of the player's and the result's value is shown. For example,
                        // me.exp 0 and d.exp 40 displays "+40".
                        StatChip("Опыт", "+${maxOf(me.exp, d.exp)}", Color(0xFF9FE07A), Modifier.weight(1f))
                        // A player with heal above zero sees healing in this slot; anyone else
                        // sees honour, taken as the larger of the two values.
                        StatChip(
                            if (me.heal > 0) "Лечение" else "Доблесть",
                            if (me.heal > 0) me.heal.toString() else "+${maxOf(me.honor, d.honor)}",
                            Color(0xFF8FCBFF),
                            Modifier.weight(1f)
                        )
                    }
                }

                // weight(1f) gives the list the remaining height, which keeps the footer pinned to
                // the bottom.
                LazyColumn(
                    Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    contentPadding = PaddingValues(start = 14.dp, top = 6.dp, end = 14.dp, bottom = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                  // Sorting by a boolean in descending order puts the team equal to d.myTeam
                  // first. The sort is stable, so the other teams keep their order, and nothing
                  // moves if no team matches.
                  item { LootCardItem(d, onItem)(this) }
                  // My team first.
                  for ((teamNo, players) in d.teams.sortedByDescending { it.first == d.myTeam }) {
                    item { TeamCardItem(teamNo, d, players, onPlayerInfo)(this) }
                  }
                }

                // Footer
                Row(
                    Modifier
                        .fillMaxWidth()
                        .background(Brush.verticalGradient(listOf(Color(0x00150E08), Color(0xFF150E08))))
                        .padding(start = 12.dp, top = 8.dp, end = 12.dp, bottom = 14.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Each action gets an equal-width button. With no actions the footer is empty
                    // and only Back, through the fallback, leads out.
                    d.actions.forEach { a ->
                        WinOutlined(a.title, { onAction(a) }, Modifier.weight(1f), height = 46.dp)
                    }
                }
            } else {
                // Loading / failed
                Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    // failed is true only when every read so far returned nothing.
                    if (failed) Text("Не удалось загрузить итоги боя", color = LD.dim)
                    else CircularProgressIndicator(color = LD.gold)
                }
                // The fallback button appears only on failure, so while loading the sheet can be
                // left only by Back.
                if (failed) {
                    WinOutlined(
                        fallback.title,
                        { onAction(fallback) },
                        Modifier.fillMaxWidth().padding(14.dp),
                        height = 46.dp
                    )
                }
            }
        }
        } // AnimatedVisibility

    }
}

/*
 * Draws the fight-result banner: a heading and tint chosen from the result code, which scales and
 * fades in once and then pulses. One repeating glow value drives the heading's opacity, size and
 * shadow, and the two gradient lines beside it. An optional one-line subtitle shows the result's
 * title underneath.
 */
@Composable
private fun Banner(result: FResult?) {
    // A null result and any code other than win, draw or lose both fall to the generic heading;
    // the chosen Pair is split into text and color.
    val (text, color) = when (result?.result) {
        "win" -> "ПОБЕДА" to WinTheme.goldTitle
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

/*
 * Private Compose styling helpers: a value-over-label chip, a gradient header strip with a
 * centered title, and a Modifier extension that styles a full-width rounded card.
 */
// ---------------------------------------------------------------------------
// Общие мелочи
// ---------------------------------------------------------------------------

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
            .background(WinTheme.crimsonBrush)
            .padding(vertical = 8.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(title, color = WinTheme.goldLight, fontSize = 16.sp,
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
    .border(1.dp, WinTheme.cardBorder, cardShape)

/*
 * Serializable records describing a finished fight (score tables, items, currencies, dungeon-clear
 * rewards), plus a Compose card that draws the loot part of a result. LootCard reads only
 * dropReady, coins, money, items, exp and honor from FResult. It picks one of three states: a
 * spinner while the drop is not ready, a message when nothing was earned, or rows of coins,
 * currencies and a two-column item grid. Tapping an item hands that item's id to the caller's
 * onItem callback.
 */
// ════════════════ fights ════════════════

@Serializable data class FScoreRow(
    val rank: Int, val isEnemy: Boolean, val name: String, val heroes: Int,
    val dmg: Int, val pct: Double, val img: String, val cls: String,
)
/**
 * Both lists hold the same row type; each row's isEnemy field tells the sides apart as well.
 */
@Serializable data class FScore(val us: List<FScoreRow>, val them: List<FScoreRow>)
@Serializable data class FItem(val id: Int, val title: String, val cnt: Int, val color: String, val img: String)
@Serializable data class FSubDrop(
    val hover: String, val img: String,
    val chance: String, val bold: Boolean, val red: Boolean,
)

@Serializable data class FDungClear(
    val img: String, val title: String, val rewardCoins: Int,
    val rewardHonor: Int, val prevCleared: Int, val myRank: Int, val totalPlace: Int,
    val rewardIds: List<String>,
)

// Loot card: coins, currencies and dropped items; shows a spinner until the drop is counted.
@Composable
fun LootCard(result: FResult, onItem: (Int) -> Unit) {
    Column(Modifier.card()) {
        CardHead("Добыча")
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // This check comes first, so an uncounted drop shows the spinner even when every loot
            // field is still empty.
            if (!result.dropReady) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.size(18.dp), color = LD.gold, strokeWidth = 2.dp)
                    Spacer(Modifier.width(10.dp))
                    Text("Подсчёт добычи…", color = LD.dim, fontSize = 14.sp)
                }
            } else if (result.coins == null && result.money.isEmpty() && result.items.isEmpty() &&
                result.exp == 0 && result.honor == 0
            ) {
                // Exp and honor count as earned here, so either one alone sends control to the
                // else branch.
                Text(
                    "В этом бою ничего не получено",
                    Modifier.fillMaxWidth().padding(vertical = 4.dp),
                    color = LD.dim, fontSize = 14.sp,
                )
            } else {
                if (result.coins != null || result.money.isNotEmpty()) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(14.dp),
                    ) {
                        // Bronze is always drawn once coins is present, even at zero. For example,
                        // (0, 0, 5) shows only bronze, while (2, 0, 5) shows all three.
                        result.coins?.let { (gold, silver, bronze) ->
                            if (gold > 0) CoinBig(gold, Color(0xFFF2C84B))
                            // silver is shown whenever there is gold, even if zero
                            if (silver > 0 || gold > 0) CoinBig(silver, Color(0xFFC9CDD2))
                            CoinBig(bronze, Color(0xFFC98A52))
                        }
                        for (m in result.money) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                if (m.img.isNotEmpty()) NetImage(m.img, Modifier.size(18.dp))
                                // The amount is fixed to two decimals, and then trailing zeros and
                                // a dangling separator are cut off. For example, 12.5 becomes
                                // "12.50" and then "12.5", and 3.0 becomes "3.00", then "3.", then
                                // "3". The comma covers locales that use it as the decimal mark.
                                Text(
                                    " " + "%.2f".format(m.amount).trimEnd('0').trimEnd(',', '.'),
                                    color = LD.text, fontSize = 16.sp, fontWeight = FontWeight.Bold,
                                )
                            }
                        }
                    }
                }
                // Items are laid out in pairs, so 3 items give the rows [a, b] and [c].
                for (row in result.items.chunked(2)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        for (item in row) {
                            ItemTile(item, Modifier.weight(1f)) { onItem(item.id) }
                        }
                        // A lone last item gets an equal-weight spacer, so it keeps half the width
                        // instead of stretching across the row.
                        if (row.size == 1) Spacer(Modifier.weight(1f))
                    }
                }
            }
        }
    }
}

/*
 * Two private composables draw a round gradient coin beside a bold serif number, and a clickable
 * item row with an image slot, title and count. The item row is tinted throughout by one color
 * derived from the item.
 */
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

/*
 * Draws one team's fight results as a Compose card: a title, a header row of column names, one row
 * per FPlayer, then either a loot legend or a bottom gap. TeamCardHead supplies the title, and
 * TeamCard holds no state, so each recomposition rebuilds the table from the players list it is
 * given. Row taps are only passed to the caller through onPlayer. The header labels and the data
 * cells use the same fixed widths, which keeps the columns lined up.
 */
// --- helpers ---
@Composable
private fun TeamCardHead(text: String) {
    // Fills the card's width so the title sits at the left above the table, with the same 12dp
    // side padding as the rows below it.
    Text(
        text,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 10.dp),
        fontSize = 13.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp,
        color = LD.dim,
    )
}

@Composable
internal fun TeamCard(
    title: String,
    players: List<FPlayer>,
    onPlayer: (FPlayer) -> Unit,
) {
    // Children are stacked top to bottom in this order: title, header, player rows, and then the
    // legend or spacer.
    Column(
        Modifier
            .card()
            ,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        TeamCardHead(title)
        // Column header
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 6.dp)
            ,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The weights and widths here must match the data cells in each player row; changing
            // one side misaligns the columns.
            Text("Боец", Modifier.weight(1f),  color = LD.dim, fontSize = 11.sp)
            Text("Урон", Modifier.width(56.dp),  color = LD.dim, fontSize = 11.sp)
            Text("Убийств", Modifier.width(56.dp),  color = LD.dim, fontSize = 11.sp)
            Text("Опыт", Modifier.width(44.dp),  color = LD.dim, fontSize = 11.sp)
        }
        players.forEach { p ->
            // Невидимки и бойцы без userId, id и не боты не ведут на профиль по клику.
            val profilable = !p.invisible && (p.userId > 0 || p.bot || p.id > 0)
            // The clickable modifier comes before the padding, so the padded area also responds to
            // taps. Rows that are not profilable get a plain Modifier and ignore taps.
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(if (p.me) Color(0x33E2B45A) else Color.Transparent)
                    .then(
                        if (profilable) Modifier.clickable { onPlayer(p) }
                        else Modifier
                    )
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // This inner row takes all the width left after the 156dp of fixed columns. Its
                // name Text also has weight 1f and cuts off with an ellipsis, so the level, icons
                // and fled label stay fully visible.
                Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                    // The name is underlined only when the row can be clicked, which signals that
                    // tapping it opens a profile.
                    Text(
                        p.name,
                        Modifier.weight(1f),
                        color = when {
                            // The me branch is checked first, so a bot that is also the current
                            // player is shown in gold.
                            p.me -> LD.gold
                            p.bot -> Color(0xFF9DB8E8)
                            else -> LD.text
                        },
                        fontSize = 14.sp, fontWeight = FontWeight.Bold,
                        textDecoration = if (profilable) TextDecoration.Underline else TextDecoration.None,
                        overflow = TextOverflow.Ellipsis, maxLines = 1,
                    )
                    Text(" [${p.level}]",  color = LD.dim, fontSize = 12.sp)
                    // Each badge is preceded by its own 4dp spacer, so the gaps stay even
                    // whichever badges appear.
                    if (p.loot) {
                        Spacer(Modifier.width(4.dp))
                        Image(
                            painterResource(R.drawable.ff_loot),
                            contentDescription = "Получены ценности",
                            Modifier.size(16.dp)
                        )
                    }
                    if (p.injury) {
                        Spacer(Modifier.width(4.dp))
                        Image(
                            painterResource(R.drawable.ff_injury),
                            contentDescription = "Травма",
                            Modifier.size(16.dp)
                        )
                    }
                    if (p.fled) Text("  сбежал",  color = LD.dim, fontSize = 11.sp)
                }
                // Damage, kills and experience are printed as raw numbers with no grouping or
                // unit.
                Text(p.dmg.toString(), Modifier.width(56.dp),
                    color = Color(0xFFFF8A6A), fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Text(p.kills.toString(), Modifier.width(56.dp),
                    color = LD.text, fontSize = 14.sp)
                Text(p.exp.toString(), Modifier.width(44.dp),
                    color = Color(0xFF9FE07A), fontSize = 14.sp)
            }
        }
        // The legend appears only when at least one player has loot. Otherwise, including for an
        // empty list, a 6dp spacer keeps the bottom edge of the card consistent.
        if (players.any { it.loot }) {
            Row(
                Modifier.padding(start = 12.dp, bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Image(
                    painterResource(R.drawable.ff_loot),
                    contentDescription = null,
                    Modifier.size(14.dp)
                )
                Text(" — получил добычу",  color = LD.dim, fontSize = 11.sp)
            }
        } else {
            Spacer(Modifier.height(6.dp))
        }
    }
}
