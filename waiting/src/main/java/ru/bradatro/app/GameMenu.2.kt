/*
 * Builds a Compose menu bar from GameMenuData.items, which are loaded once when the bar first
 * enters composition. A single remembered openMenu state is shared by every button. The top row
 * compares each item's id against it to decide the highlight. The submenu row is visible only
 * while it is non-null. runMenu and openSettings receive it so they can change it. Top-level and
 * nested items both get their click handler from runMenu with the same arguments.
 */
package ru.bradatro.app

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

// Top menu bar: a scrollable row of menu buttons ending with the settings button,
// and an animated submenu row for the currently open menu.
@Composable
fun GameMenuBar(game: GameWeb, onSettings: () -> Unit, onPick: () -> Unit = {}) {
    val ctx      = LocalContext.current
    // Null means no submenu; otherwise it holds the GMenu whose items fill the second row.
    val openMenu = remember { mutableStateOf<GMenu?>(null) }

    // При первом появлении загружаем данные меню.
    LaunchedEffect(Unit) { GameMenuData.load() }

    // This brush is not remembered, so it is rebuilt on every recomposition. It paints the whole
    // column, including the submenu row.
    val barBg = Brush.verticalGradient(
        listOf(Color(0xFF3E2C1B), Color(0xFF1C140C))
    )

    Column(Modifier.fillMaxWidth().background(barBg)) {

        // ── Основная строка ──────────────────────────────────────────────
        Row(
            Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 2.dp, vertical = 3.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            GameMenuData.items.forEach { m ->
                val icon     = iconRes(ctx, m.pict)
                val title    = m.title
                // Items are matched by id, not by object identity, so at most the button whose id
                // equals the open menu's id is highlighted.
                val selected = openMenu.value?.id == m.id
                val hasItems = m.items.isNotEmpty()
                // The lambda is rebuilt only when m, ctx, onPick or game change. openMenu is not a
                // key because the same state object lives for the bar's lifetime.
                val onClick  = remember(m, ctx, onPick, game) {
                    { runMenu(game, onPick, openMenu, ctx, m) }
                }
                MenuButton(icon, title, selected, hasItems, false, onClick)
            }

            // Кнопка «Настройки» всегда в конце строки
            val onSettingsClick = remember(onSettings) {
                { openSettings(onSettings, openMenu) }
            }
            // Settings has no icon and never shows as selected. Its handler still receives
            // openMenu.
            MenuButton(null, "Настройки", false, false, false, onSettingsClick)
        }

        // ── Подменю ──────────────────────────────────────────────────────
        AnimatedVisibility(
            visible = openMenu.value != null,
            enter = expandVertically(),
            exit  = shrinkVertically()
        ) {
            // During the exit animation openMenu is already null, so submenu is null. The safe
            // calls below then leave only the arrow and spacer drawn.
            val submenu = openMenu.value
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(Color(0xFF2A1F15))
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 6.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Image(
                    painter = painterResource(R.drawable.tm_arrow),
                    contentDescription = null,
                    modifier = Modifier.size(14.dp)
                )
                Spacer(Modifier.width(4.dp))
                submenu?.items?.forEach { m ->
                    val icon    = iconRes(ctx, m.pict)
                    val title   = m.title
                    val onClick = remember(m, ctx, onPick, game) {
                        { runMenu(game, onPick, openMenu, ctx, m) }
                    }
                    // Submenu buttons always pass false for selected and hasItems and true for the
                    // fifth flag, which is the only difference from top-row calls.
                    MenuButton(icon, title, false, false, true, onClick)
                }
            }
        }
    }
}
