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
import androidx.compose.animation.fadeIn
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.core.graphics.ColorUtils
import kotlinx.coroutines.delay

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
            .background(Color(0xFF150E08))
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
                .background(
                    Brush.verticalGradient(
                        listOf(Color(0xFF3B2A1A), Color(0xFF20160D), Color(0xFF150E08))
                    )
                )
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
                  // Sorting by a boolean in descending order puts the team equal to d.winner
                  // first. The sort is stable, so the other teams keep their order, and nothing
                  // moves if no team matches.
                  item { ResultHeaderItem(d, onItem) }
                  // Winner team first.
                  for ((teamNo, players) in d.teams.sortedByDescending { it.first == d.winner }) {
                    item { TeamSection(teamNo, d, players, onPlayerInfo) }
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
