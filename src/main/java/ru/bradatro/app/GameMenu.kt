/*
 * Holds the built-in menu tree, a map from action keys to outside links, and a helper that turns a
 * picture key into an Android drawable id. Unknown pictures always get a generic icon.
 */
package ru.bradatro.app

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import androidx.annotation.DrawableRes
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Badge
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInParent
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import kotlinx.coroutines.delay

/**
 * Menu tree used in place of another source. Entries nest one level deep, and ids are not in list
 * order.
 */
internal val FALLBACK = listOf(
    GMenu(1, "Рюкзак", "b02", "backpack", emptyList()),
    GMenu(2, "Локация", "b06", "location", emptyList()),
    GMenu(3, "Охота", "b07", "hunt", emptyList()),
    GMenu(4, "Персонаж", "", "character", listOf(
        GMenu(15, "Анкета", "b13", "form", emptyList()),
        GMenu(14, "Клан", "b14", "clan", emptyList()),
        GMenu(13, "Достижения", "b18", "achieve", emptyList()),
        GMenu(16, "Контакты", "b16", "contacts", emptyList()),
        GMenu(17, "Рефералы", "b17", "refferals", emptyList()),
        GMenu(32, "Рейтинг", "b19", "rating", emptyList()),
        GMenu(30, "Поиск групп", "b28", "search_group", emptyList())
    )),
    GMenu(6, "Поля битв", "b102", "battlefield", listOf(
        GMenu(33, "Дуэли", "b94", "duel", emptyList()),
        GMenu(34, "Арена", "b95", "arena", emptyList()),
        GMenu(37, "Поля битв", "b102", "battlefield2", emptyList())
    )),
    GMenu(40, "Инст", "b04", "inst", emptyList()),
    GMenu(35, "Карты", "", "map", listOf(
        GMenu(18, "Мир", "b51", "world", emptyList()),
        GMenu(19, "Карта инстов", "b52", "podzem", emptyList())
    )),
    GMenu(7, "События", "b11", "p_event", emptyList()),
    GMenu(10, "Бои", "b08", "fights", emptyList()),
    GMenu(8, "Банк", "b36", "bank", emptyList()),
    GMenu(9, "Аукцион", "b37", "auction", emptyList())
)

// Menu actions that map to external links
private val EXTERNAL = mapOf(
    "b_vk_chat" to "https://vk.me/join/EXAMPLE_INVITE",
    "b_tg" to "https://t.me/example_channel"
)

// Resolves "tm_<pict>" as a drawable, falling back to the generic item icon
private fun iconRes(ctx: Context, pict: String): Int {
    // Lowercasing comes before filtering, so capitals survive. Each other character becomes one
    // underscore, e.g. "B-02" gives "tm_b_02".
    val name = "tm_" + pict.lowercase().replace(Regex("[^a-z0-9_]"), "_")
    // Looks the name up at runtime in this app's package; Android returns 0 when there is no
    // match.
    val id = ctx.resources.getIdentifier(name, "drawable", ctx.packageName)
    return if (id != 0) id else R.drawable.tm_item_back
}

/** Colours of the panel buttons, taken from the game's palette. */
private object Palette {
    val suitGold = LD.gold
    val panel = LD.panelSolid
    val goldBright = LD.goldHi
    val green = LD.green
    val silver = LD.dim
    val silverLight = LD.text
}

/** Заголовок группы в сетке меню; группа в режиме расстановки подсвечена. */
@Composable
private fun menuGridHeader(title: String, cat: String, editCat: String?) {
    Text(
        title, Modifier.fillMaxWidth().padding(start = 8.dp, top = 10.dp, bottom = 4.dp),
        color = if (editCat == cat) LD.goldHi else LD.gold,
        fontSize = 14.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Serif,
    )
}

/*
 * Builds a Compose menu bar from GameMenuData.items, which are loaded once when the bar first
 * enters composition. A single remembered openMenu state is shared by every button. The top row
 * compares each item's id against it to decide the highlight. The submenu row is visible only
 * while it is non-null. gameMenuBarItemClick and gameMenuBarClose receive it so they can change it.
 * Top-level and nested items both get their click handler from gameMenuBarItemClick with the same
 * arguments.
 */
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
                    { gameMenuBarItemClick(m, openMenu, game, onPick, ctx) }
                }
                MenuButton(icon, title, selected, hasItems, false, onClick)
            }

            // Кнопка «Настройки» всегда в конце строки
            val onSettingsClick = remember(onSettings) {
                { gameMenuBarClose(onSettings, openMenu) }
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
                        { gameMenuBarItemClick(m, openMenu, game, onPick, ctx) }
                    }
                    // Submenu buttons always pass false for selected and hasItems and true for the
                    // fifth flag, which is the only difference from top-row calls.
                    MenuButton(icon, title, false, false, true, onClick)
                }
            }
        }
    }
}

/*
 * Handles the game's menu bar and draws a row of quick item buttons. A click on a menu item with
 * children opens or closes its submenu in the shared MutableState. A click on a leaf item clears
 * that state and then either opens an external link or sends the command to GameWeb. QuickRow
 * builds its buttons from GameWeb.rightItems and finds each icon with rmIcon.
 */
// Click handling of the game menu bar, the icon lookup for items and the quick item row.


private fun gameMenuBarState(state: MutableState<GMenu?>): GMenu? = state.value

/**
 * The open submenu is cleared first, so it closes even when the command does nothing. Any
 * exception from startActivity is ignored, and onArea still runs.
 */
private fun gameMenuBarRun(
    web: GameWeb,
    onArea: () -> Unit,
    state: MutableState<GMenu?>,
    context: android.content.Context,
    child: GMenu
) {
    state.value = null
    val url = EXTERNAL[child.command]
    if (url != null) {
        try { context.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url))) } catch (e: Throwable) {}
        onArea()
        return
    }
    // An empty command only closes the submenu; onArea is not called.
    if (child.command.isNotEmpty()) { web.menu(child.command); onArea() }
}

private fun gameMenuBarItemClick(
    menu: GMenu,
    state: MutableState<GMenu?>,
    web: GameWeb,
    onArea: () -> Unit,
    context: android.content.Context
) {
    if (menu.items.isNotEmpty()) {
        // A second click on the open submenu closes it
        val cur = gameMenuBarState(state)
        // Compares by id, so clicking the open menu A gives null, and clicking B while A is open
        // switches to B.
        state.value = if (cur?.id == menu.id) null else menu
    } else { gameMenuBarRun(web, onArea, state, context, menu) }
}

private fun gameMenuBarClose(onArea: () -> Unit, state: MutableState<GMenu?>) {
    state.value = null
    onArea()
}

/**
 * Resolve the per-item sprite from the page item's own image filename
 * (e.g. "claymor.png" -> res/drawable/rm_claymor). Falls back to a generic icon.
 */
private fun rmIcon(ctx: Context, it: GameWeb.RItem): Int {
    // For example, "Iron-Sword.png" becomes "iron_sword", and the lookup name is rm_iron_sword.
    val slug = it.img.substringBeforeLast('.').lowercase()
        .replace(Regex("[^a-z0-9_]"), "_")
    var name = "rm_$slug"
    // A mount item with state 1 or 2 uses rm_mount1 or rm_mount2; any other state keeps rm_mount.
    if (slug == "mount" && it.state in 1..2) name = "rm_mount${it.state}"
    val id = ctx.resources.getIdentifier(name, "drawable", ctx.packageName)
    // getIdentifier returns 0 when no drawable has that name.
    return if (id != 0) id else R.drawable.tm_item_back
}

@Composable
fun QuickRow(game: GameWeb, onArea: () -> Unit, onMore: () -> Unit = {}) {
    val context = LocalContext.current
    val items = game.rightItems.filter { it.img != "mail.png" && it.img != "quest.png" }
    // If only mail and quest items exist, the fixed buttons below are not drawn either.
    if (items.isEmpty()) return
    Row(
        Modifier.fillMaxWidth().background(Color(0xFF1C140C))
            .horizontalScroll(rememberScrollState()).padding(horizontal = 2.dp),
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically
    ) {
        MenuButton(R.drawable.tm_location, "Переходы", false, false, true, { onArea() })
        MenuButton(R.drawable.gi_bag, "Карманы", false, false, true, { game.fastSlots(); onMore() })
        items.forEach { it ->
            val name = when {
                it.img.startsWith("friends") -> "Подарки"
                it.img.startsWith("bag") -> "Боев. рюкзак"
                else -> it.label.ifBlank { it.title }.let { s ->
                    if (s.isEmpty()) s else s[0].toString().uppercase() + s.substring(1)
                }
            }
            MenuButton(rmIcon(context, it), name,
                it.state > 0 && it.img != "mount.png", false, true,
                { game.rmenu(it.id); onMore() })
        }
    }
}

/*
 * Draws one circular menu button: a dark disc, an image or a fallback settings glyph, two stacked
 * rings, an optional drop-down badge, and a one-line caption underneath. The lit flag drives
 * several choices at once (brighter gradient, thicker outer ring, matching inset ring, caption
 * colour and the pulse modifier), so they always stay in step. Taps go through one interaction
 * source shared by the press-scale effect and the click handler, and a haptic tick fires before
 * the caller's onClick runs.
 */
// A round gradient-bordered button with an optional image or icon and a label.
@Composable
internal fun MenuButton(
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

/*
 * Builds the in-game menu as one ordered list of entries in the categories quick, game and app.
 * The entries come from fixed callbacks, the game's right-side items and the loaded menu data.
 * Each click runs a callback, sends a command through g, or opens an external link, and most game
 * actions then call onClose.
 */

@Composable
fun menuEntries(
    g: GameWeb,
    mailUnread: Int,
    onArea: () -> Unit,
    onQuests: () -> Unit,
    onParty: () -> Unit,
    onSettings: () -> Unit,
    onClose: () -> Unit,
    onChat: (() -> Unit)?,
    chatUnread: Int,
    onMail: (() -> Unit)? = null,
    beforeCommand: ((String) -> Boolean)? = null,
    beforeRItem: ((GameWeb.RItem) -> Boolean)? = null
): List<MEntry> {
    val cx = LocalContext.current
    /**
     * The effect runs after composition, so the first build uses whatever GameMenuData.items
     * already holds.
     */
    LaunchedEffect(Unit) { GameMenuData.load() }

    val out = mutableListOf<MEntry>()
    /**
     * Mail and quest right items are dropped, because the fixed Почта and Задания entries stand in
     * for them.
     */
    val r = g.rightItems.filter { it.img != "mail.png" && it.img != "quest.png" }
    /**
     * Groups are replaced by their children and leaves are kept. Entries without a command are
     * removed, and duplicates keep their first occurrence: a group with b1 and b2 plus a leaf b1
     * yields b1, b2.
     */
    val list = GameMenuData.items.flatMap { if (it.items.isNotEmpty()) it.items else listOf(it) }
        .filter { it.command.isNotEmpty() }.distinctBy { it.command }

    if (onChat != null)
        out += MEntry("q_chat", "quick", R.drawable.tm_contacts, "Чат", chatUnread > 0, chatUnread) { onChat() }
    out += MEntry("q_area", "quick", R.drawable.tm_location, "Переходы", false, 0) { onArea() }
    out += MEntry("q_quest", "quick", R.drawable.rm_quest, "Задания", false, 0) { onQuests() }
    out += MEntry("q_party", "quick", R.drawable.tm_search_group, "Группа", false, 0) { onParty() }
    out += MEntry("q_mail", "quick", R.drawable.rm_mail, "Почта", mailUnread > 0, mailUnread) {
        // Without an onMail handler, it falls back to game command b60 and then closes.
        if (onMail != null) onMail() else { g.menu("b60"); onClose() }
    }
    out += MEntry("q_slots", "quick", R.drawable.gi_bag, "Карманы", false, 0) { g.fastSlots(); onClose() }

    r.forEach { it ->
        val title = when {
            it.img.startsWith("friends") -> "Подарки"
            it.img.startsWith("bag") -> "Боев. рюкзак"
            else -> it.label.ifBlank { it.title }.let { s -> s.replaceFirstChar { c -> c.uppercase() } }
        }
        // The key is the file name without its extension, so bag.png becomes r_bag. The badge
        // shows for a positive state except on mount.png, and its count is always 0.
        out += MEntry("r_${it.img.substringBefore('.')}","quick",rmIcon(cx,it),title,it.state>0&&it.img!="mount.png",0){
            // If beforeRItem returns true, rmenu is skipped, but onClose still always runs.
            if (beforeRItem?.invoke(it) != true) g.rmenu(it.id); onClose()
        }
    }
    list.forEach { m ->
        out += MEntry("m_${m.command}", "game", iconRes(cx, m.pict), m.title) { runMenuEntry(beforeCommand, g, onClose, cx, m) }
    }
    out += MEntry("a_set", "app", null, "Настройки", false, 0) { onSettings() }
    return out
}


private fun runMenuEntry(
    beforeCommand: ((String) -> Boolean)?,
    g: GameWeb,
    onClose: () -> Unit,
    ctx: Context,
    m: GMenu
) {
    // A failed activity start is swallowed. The menu still closes, and no game command is sent.
    EXTERNAL[m.command]?.let {
        runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) }
        onClose(); return
    }
    if (m.command.isNotEmpty()) {
        // If beforeCommand returns true, the command counts as handled and is not sent to the
        // game.
        if (beforeCommand?.invoke(m.command) != true) g.menu(m.command)
        onClose()
    }
}

/*
 * Builds the game menu's top bar: a horizontally scrolling row of entry buttons that can be
 * reordered by long-press drag. TopBar keeps the live order in local state while a drag runs. It records each
 * button's bounds to find the slot under the finger, and reports the final order to onReorder only
 * when the drag ends or is cancelled. A suppress flag, together with the dragged key, keeps the
 * finishing release of a drag from also acting as a click.
 */
fun menuItemClick(
    entry: MEntry,
    suppressClick: MutableState<Boolean>,
    dragKey: MutableState<String?>,
) {
    // Clicks are dropped while a drag is active and until TopBar clears suppressClick 500 ms after
    // it ends, so releasing a dragged button does not also open its entry.
    if (suppressClick.value || dragKey.value != null) return
    entry.onClick()
}

/** Кнопка кастомизации строки: обводка и цвет текста — контрастно из Palette. */
@Composable
fun TopBarButton(
    icon: Int?,
    title: String,
    readyClaim: Boolean = false,
    showChevron: Boolean = false,
    highlight: Boolean = false,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(10.dp)
    // Highlighted buttons get a translucent gold fill, the others a nearly opaque panel fill.
    val bg = if (highlight) Palette.suitGold.copy(alpha = 0.16f) else Palette.panel.copy(alpha = 0.92f)
    // Border priority is highlight first, then readyClaim, then the default silver.
    val border =
        if (highlight) Palette.goldBright else if (readyClaim) Palette.green.copy(alpha = 0.92f) else Palette.silver.copy(alpha = 0.8f)
    val textColor = if (highlight || readyClaim) Palette.goldBright else Palette.silverLight

    Row(
        modifier = Modifier
            .padding(horizontal = 4.dp)
            .clip(shape)
            .background(bg)
            .border(1.5.dp, border, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Without an icon a bullet keeps the same 6 dp gap before the title, so titles still line
        // up.
        if (icon != null) {
            Image(
                painter = painterResource(icon),
                contentDescription = null,
                modifier = Modifier.height(18.dp).padding(end = 6.dp),
            )
        } else {
            Text("•", color = textColor, modifier = Modifier.padding(end = 6.dp))
        }
        // maxLines = 1 keeps every button one row tall inside the horizontal bar.
        Text(title, color = textColor, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
        if (showChevron) {
            Spacer(Modifier.width(4.dp))
            Text("▾", color = textColor.copy(alpha = 0.6f), fontSize = 10.sp)
        }
    }
}

@Composable
fun TopBar(
    entries: List<MEntry>,
    keys: List<String>,
    onEdit: () -> Unit,
    modifier: Modifier = Modifier,
    onReorder: (List<String>) -> Unit = {},
) {
    // Keys with no matching entry are dropped here, so order holds only keys that can be drawn; if
    // entries repeat a key, associateBy keeps the last one.
    val entryByKey = entries.associateBy { it.key }
    val available = keys.filter(entryByKey::containsKey)
    // order is reset whenever the filtered key list changes by equality, which replaces any local
    // ordering; during a drag it is written directly.
    val order = remember(available) { mutableStateOf(available) }
    val dragKey = remember { mutableStateOf<String?>(null) }
    val dragX = remember { mutableFloatStateOf(0f) }
    val suppressClick = remember { mutableStateOf(false) }
    // Bounds of each button in the Row's coordinates, refreshed by onGloballyPositioned and read
    // by the drag hit test and the drag offset.
    val bounds = remember { mutableStateMapOf<String, Rect>() }
    val haptic = LocalHapticFeedback.current
    // The drag callbacks sit in a pointerInput block keyed only by k, so they would keep the
    // values from their first composition; these wrappers let them read the latest order, keys and
    // callback.
    val curOrder by rememberUpdatedState(order.value)
    val curKeys by rememberUpdatedState(keys)
    val curOnReorder by rememberUpdatedState(onReorder)

    // Runs again whenever either value changes: after a drag ends (dragKey null) with suppression
    // still on, it waits 500 ms and then lets clicks through again. A new drag inside that window
    // cancels the wait, and it starts over after that drag ends.
    LaunchedEffect(suppressClick.value, dragKey.value) {
        if (suppressClick.value && dragKey.value == null) {
            delay(500)
            suppressClick.value = false
        }
    }

    // Scrolling is off during a drag, so horizontal finger movement moves the button and not the
    // bar.
    Row(
        modifier = modifier.horizontalScroll(rememberScrollState(), enabled = dragKey.value == null),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        for (k in order.value) {
            val entry = entryByKey[k] ?: continue
            // key(k) ties each button's state and pointerInput to its key, so a moved button keeps
            // its own gesture handler.
            key(k) {
                val isDraggingThis = dragKey.value == k
                Box(
                    modifier = Modifier
                        .onGloballyPositioned { coords -> bounds[k] = coords.boundsInParent() }
                        .pointerInput(k) {
                            // A drag starts only after a long press, so a short tap stays a click.
                            // On end or cancel, dragKey is cleared and onReorder gets curOrder
                            // followed by any keys from keys that are missing from it, such as
                            // keys without an entry, so they stay in the saved order.
                            detectDragGesturesAfterLongPress(
                                onDragStart = { start ->
                                    val myBounds = bounds[k]
                                    if (myBounds != null) {
                                        // The drag begins only once this button's bounds are
                                        // known. dragX becomes the finger's x in Row coordinates:
                                        // left 120 plus a touch offset of 30 gives 150.
                                        dragKey.value = k
                                        suppressClick.value = true
                                        dragX.floatValue = myBounds.left + start.x
                                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                    }
                                },
                                onDrag = { change, drag ->
                                    change.consume()
                                    dragX.floatValue = dragX.floatValue + drag.x
                                    val x = dragX.floatValue
                                    val current = curOrder
                                    val overKey = current.firstOrNull { other ->
                                        other != k && bounds[other]?.let { x >= it.left && x < it.right } == true
                                    }
                                    if (overKey != null) {
                                        // Moves the dragged key into the slot of the button under
                                        // the finger. With order [a, b, c] and a dragged over c,
                                        // removing a gives [b, c] and inserting at index 2 gives
                                        // [b, c, a].
                                        val next = current.toMutableList()
                                        val from = next.indexOf(k)
                                        val to = next.indexOf(overKey)
                                        // If either key is missing from the current order, nothing
                                        // moves.
                                        if (from >= 0 && to >= 0) {
                                            next.removeAt(from)
                                            next.add(to, k)
                                            order.value = next
                                            // One haptic tick for each slot change.
                                            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                        }
                                    }
                                },
                                onDragEnd = {
                                    dragKey.value = null
                                    curOnReorder(curOrder + curKeys.filter { it !in curOrder })
                                },
                                onDragCancel = {
                                    dragKey.value = null
                                    curOnReorder(curOrder + curKeys.filter { it !in curOrder })
                                },
                            )
                        }
                        .zIndex(if (isDraggingThis) 1f else 0f)
                        .graphicsLayer {
                            // The dragged button is shifted so its centre follows dragX; with
                            // centre 160 and dragX 200, translationX is 40. It is also scaled up
                            // 15% and given a shadow, and the zIndex above draws it over its
                            // neighbours.
                            if (isDraggingThis) {
                                val myBounds = bounds[k]
                                if (myBounds != null) {
                                    translationX = dragX.floatValue - myBounds.center.x
                                }
                                scaleX = 1.15f
                                scaleY = 1.15f
                                shadowElevation = 14f
                            }
                        },
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The arguments are positional: entry.selected goes to readyClaim, showChevron
                    // is false and highlight is always true, so every top-bar button uses the gold
                    // style.
                    TopBarButton(entry.icon, entry.title, entry.selected, false, true,
                        onClick = { menuItemClick(entry, suppressClick, dragKey) })
                    // A badge shows only for a positive count, pinned to the top-right corner of
                    // the button box.
                    if (entry.badge > 0) {
                        Badge(modifier = Modifier.align(Alignment.TopEnd)) {
                            Text("${entry.badge}")
                        }
                    }
                }
            }
        }
        // кнопка ручного добавления любого пункта
        Column(
            modifier = Modifier
                .padding(horizontal = 4.dp)
                .clickable(onClick = onEdit)
                .padding(top = 4.dp, bottom = 2.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A round "+" tile with a label beneath; the whole column calls onEdit.
            Box(
                modifier = Modifier
                    .size(34.dp)
                    .clip(CircleShape)
                    .background(Color(0x99140E08))
                    .border(1.5.dp, LD.gold.copy(alpha = 0.7f), CircleShape),
                contentAlignment = Alignment.Center,
            ) { Text("+", color = LD.gold, fontSize = 22.sp, fontWeight = FontWeight.Bold) }
            Spacer(Modifier.height(4.dp))
            Text("Панель", color = LD.dim, fontSize = 10.sp)
        }
    }
}


/*
 * Shows a full-screen editor where the user picks which menu entries appear on the panel above the
 * game and in what order. The composable holds no state of its own: it reads the current selection
 * from `keys` and reports every change as a whole new list through `onChange`, so the caller must
 * store that list and pass it back in to see the update. The position of a key in the list is its
 * panel order, and each selected tile shows that position as a badge.
 */
@Composable
fun TopBarEditor(entries: List<MEntry>, keys: List<String>, onChange: (List<String>) -> Unit, onClose: () -> Unit) {
    // Header row and hint keep their natural height, while the grid's weight gives it all the
    // remaining height so it scrolls alone.
    Column(Modifier.fillMaxSize().background(LD.bg)) {
        Row(
            Modifier.fillMaxWidth().background(LD.panel).padding(start = 14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("Панель значков", color = LD.gold, fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Serif, modifier = Modifier.weight(1f))
            // Reset sends the `TopBarPrefs.DEFAULT` list through the same `onChange` path as a
            // tap, so the caller handles both alike.
            TextButton(onClick = { onChange(TopBarPrefs.DEFAULT) }) { Text("Сброс", color = LD.gold) }
            TextButton(onClick = onClose) { Text("Готово", color = LD.gold, fontWeight = FontWeight.Bold) }
        }
        Text(
            "Нажмите на значок, чтобы вынести его на панель над игрой или убрать. Порядок — в порядке выбора.",
            color = LD.dim, fontSize = 12.sp,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp)
        )
        // Adaptive 72dp columns fit as many 64dp tiles (plus 4dp padding per side) as the screen
        // width allows.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(72.dp), contentPadding = PaddingValues(horizontal = 6.dp, vertical = 4.dp),
            modifier = Modifier.weight(1f).fillMaxWidth()
        ) {
            // The "a_set" entry is never offered for the panel
            items(entries.filter { it.key != "a_set" }, key = { it.key }) { e ->
                val order = keys.indexOf(e.key); val on = order >= 0
                // A tap appends an unselected key to the end or removes a selected one. For
                // example, with keys [a, b], tapping c gives [a, b, c]; tapping a then gives [b,
                // c].
                Box(
                    Modifier.padding(4.dp).size(64.dp).clip(RoundedCornerShape(8.dp))
                        .background(if (on) LD.gold.copy(alpha = 0.16f) else LD.bg)
                        .border(1.dp, if (on) LD.gold else LD.divider, RoundedCornerShape(8.dp))
                        .clickable { onChange(if (on) keys - e.key else keys + e.key) },
                    contentAlignment = Alignment.Center
                ) {
                    Icon(painterResource(e.icon ?: R.drawable.tm_item_back), e.title, tint = if (on) LD.gold else LD.faint, modifier = Modifier.size(26.dp))
                    // The badge is indexOf plus one, so the first key shows 1. Removing a key
                    // renumbers every tile after it.
                    if (on) Text("${order + 1}", color = LD.gold, fontSize = 10.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.align(Alignment.TopEnd).padding(3.dp))
                }
            }
        }
    }
}

/*
 * Shows the game menu as a grid of icon buttons in three titled groups and lets the user rearrange
 * buttons inside a group by long-press dragging. The button list comes from menuEntries on every
 * composition, while the per-group key orders live in one remembered state map that is first
 * filled from shared preferences. ordered merges entries with that map to build each group, move
 * is handed the map while a finger drags, and save is called with the map on drag end, on drag
 * cancel or from the Save button. editCat, dragKey, dragCat, dragPos and dragGrab are the shared
 * state that drives edit mode and drag rendering.
 */
/**
 * Optional callbacks and filters are not used here; they are passed through to menuEntries
 * unchanged.
 */
@Composable
fun MenuGrid(
    game: GameWeb, mailUnread: Int, onArea: () -> Unit, onQuests: () -> Unit, onParty: () -> Unit,
    onSettings: () -> Unit, onClose: () -> Unit, onChat: (() -> Unit)? = null, chatUnread: Int = 0,
    onMail: (() -> Unit)? = null, beforeCommand: ((String) -> Boolean)? = null, beforeRItem: ((GameWeb.RItem) -> Boolean)? = null
) {
    val ctx = LocalContext.current
    val haptic = LocalHapticFeedback.current
    val prefs = remember { ctx.getSharedPreferences("ld", Context.MODE_PRIVATE) }

    // список пунктов и раскладка по группам
    val entries = menuEntries(game, mailUnread, onArea, onQuests, onParty, onSettings, onClose, onChat, chatUnread, onMail, beforeCommand, beforeRItem)
    // The map is read from preferences only on first composition. Later changes go through this
    // map, so recompositions do not reload stale values.
    val orders = remember { mutableStateMapOf<String, List<String>>().apply {
        // Each stored value is a comma-joined key list. Empty pieces are dropped, so "a,,b,"
        // becomes [a, b]. A group with no stored value gets no entry in the map.
        for (c in listOf("quick","game","app")) prefs.getString("menuOrder.$c", null)?.let { put(c, it.split(',').filter { k -> k.isNotEmpty() }) }
    } }
    val cats = listOf("quick" to "Быстрые действия", "game" to "Игра", "app" to "Приложение")
    val byCat = cats.associate { (c, _) -> c to ordered(entries, orders, c) }
    // Reverse lookup from button key to group. For example, {quick:[A,B], game:[C]} gives
    // {A:quick, B:quick, C:game}.
    val catOf = byCat.flatMap { (c, list) -> list.map { it.key to c } }.toMap()

    val grid = androidx.compose.foundation.lazy.grid.rememberLazyGridState()
    // Holds the group being edited. Null means normal mode.
    val editCatState = remember { mutableStateOf<String?>(null) }; var editCat by editCatState
    // перетаскивание жестом: долгое нажатие схватывает кнопку и включает редактирование её группы,
    // далее сдвиг пальца переносит её на место соседа той же группы под иконкой
    val dragKeyState = remember { mutableStateOf<String?>(null) }; var dragKey by dragKeyState
    var dragCat by remember { mutableStateOf<String?>(null) }
    val dragPosState = remember { mutableStateOf(Offset.Zero) }; var dragPos by dragPosState   // позиция пальца в сетке
    val dragGrabState = remember { mutableStateOf(Offset.Zero) }; var dragGrab by dragGrabState  // смещение пальца от центра ячейки при захвате
    // The pointerInput block below is keyed on Unit and never restarts. It reads these State
    // holders so its lambdas see the current groups instead of those from the first composition.
    val byCatState = rememberUpdatedState(byCat); val catOfState = rememberUpdatedState(catOf)
    // Drives a rotation that swings between -2.2 and 2.2 degrees and back every 130 ms, forever.
    val wiggle = rememberInfiniteTransition("wiggle").animateFloat(-2.2f, 2.2f, infiniteRepeatable(tween(130), RepeatMode.Reverse), "a")

    Column(Modifier.fillMaxSize().background(LD.bg)) {
        Row(Modifier.fillMaxWidth().livingBar().padding(start = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(if (editCat != null) "Расстановка" else "Меню", Modifier.weight(1f), color = LD.gold, fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Serif)
            if (editCat != null) {
                // Persists the edited group's order. Готово only leaves edit mode, because drags
                // already save when they end.
                TextButton(onClick = { editCat?.let { save(orders, prefs, it) } }) { Text("Сохранить") }
                TextButton(onClick = { resetOrder(orders, prefs, editCatState) }) { Text("Сбросить") }
                TextButton(onClick = { editCat = null }) { Text("Готово") }
            } else IconButton(onClick = onClose) { Icon(Icons.Filled.Close, null, tint = LD.dim, modifier = Modifier.size(22.dp)) }
        }

        // Adaptive(72.dp) fits as many columns of at least 72 dp as the width allows. For example,
        // 300 dp minus 12 dp of padding gives 4 columns.
        androidx.compose.foundation.lazy.grid.LazyVerticalGrid(
            columns = GridCells.Adaptive(72.dp),
            modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 6.dp, vertical = 4.dp)
                .pointerInput(Unit) {
                    // A long press starts the drag. Both the end and cancel handlers save the
                    // group and clear the drag state. editCat stays set, so the group keeps
                    // wiggling after the drop.
                    detectDragGesturesAfterLongPress(
                        onDragStart = { off ->
                            val cell = grid.layoutInfo.visibleItemsInfo.firstOrNull {
                                // Hit test with half-open bounds, so a point on a shared edge
                                // belongs to only one cell.
                                off.x >= it.offset.x && off.x < it.offset.x + it.size.width && off.y >= it.offset.y && off.y < it.offset.y + it.size.height
                            } ?: return@detectDragGesturesAfterLongPress
                            val k = cell.key as? String ?: return@detectDragGesturesAfterLongPress
                            val cat = catOfState.value[k] ?: return@detectDragGesturesAfterLongPress
                            editCat = cat
                            dragCat = cat; dragKey = k; dragPos = off
                            dragGrab = Offset(off.x - (cell.offset.x + cell.size.width / 2f), off.y - (cell.offset.y + cell.size.height / 2f))
                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        },
                        onDragEnd = { dragCat?.let { c -> save(orders, prefs, c) }; dragKey = null; dragCat = null },
                        onDragCancel = { dragCat?.let { c -> save(orders, prefs, c) }; dragKey = null; dragCat = null },
                        onDrag = { change, dragAmt ->
                            val key = dragKey ?: return@detectDragGesturesAfterLongPress
                            val cat = dragCat ?: return@detectDragGesturesAfterLongPress
                            change.consume(); dragPos += dragAmt
                            val probeRaw = dragPos - dragGrab
                            // куда попадает ИКОНКА перетаскиваемой кнопки — туда и тянем
                            val target = grid.layoutInfo.visibleItemsInfo.firstOrNull {
                                // A valid target is another button in the same group. Header keys
                                // have no group in catOf, so they never match. The probe is the
                                // finger position minus the grab offset, which is where the
                                // grabbed cell's centre now sits.
                                val k = it.key as? String
                                k != key && k != null && catOfState.value[k] == cat &&
                                    probeRaw.x >= it.offset.x && probeRaw.x < it.offset.x + it.size.width &&
                                    probeRaw.y >= it.offset.y && probeRaw.y < it.offset.y + it.size.height
                            }
                            if (target != null) move(orders, haptic, byCatState, cat, key, target.key as String)
                        }
                    )
                },
            state = grid,
            // пока кнопку тащат, сетка не прокручивается
            userScrollEnabled = dragKey == null,
        ) {
            for ((c, title) in cats) {
                val list = byCat[c].orEmpty()
                // Groups with no buttons get no header either.
                if (list.isEmpty()) continue
                // The header spans the whole row. Its "h_" key is ignored by both hit tests.
                item(key = "h_$c", span = { GridItemSpan(maxLineSpan) }) { menuGridHeader(title, c, editCat) }
                // Keying items by entry key keeps item identity when move reorders a group. Keys
                // must therefore be unique across the whole grid.
                val cell = MenuGridItem(list, grid, c, wiggle, dragKeyState, dragPosState, dragGrabState, editCatState)
                items(list.size, key = { list[it].key }) { i -> with(cell) { invoke(i) } }
            }
        }
    }
}

/*
 * Keeps a per-category custom order of menu entries as lists of entry keys in a snapshot map.
 * ordered applies that order, move rewrites it during a drag, save persists one
 * category to preferences under "menuOrder.<cat>", and resetOrder clears it from both. move
 * reads the grouped state, so that state should already reflect the current order.
 */
// Entries of one category in the saved order; entries missing from the saved order
// follow after it, keeping their original relative order.
private fun ordered(all: List<MEntry>, order: SnapshotStateMap<String, List<String>>, cat: String): List<MEntry> {
    val inCat = all.filter { it.cat == cat }
    val saved = order[cat] ?: return inCat
    // Unsaved entries get i + 10000, which sorts them after saved ones. The sort is stable.
    // Example: saved [b, a] and entries a, b, c give ranks 1, 0, 10002, so the result is b, a, c.
    val pos = saved.withIndex().associate { it.value to it.index }
    return inCat.withIndex()
        .sortedWith(compareBy<IndexedValue<MEntry>> { (i, e) -> pos[e.key] ?: (i + 10000) })
        .map { it.value }
}

// Moves the entry `from` to the place of `to` within a category.
private fun move(
    order: SnapshotStateMap<String, List<String>>,
    haptic: HapticFeedback,
    grouped: State<Map<String, List<MEntry>>>,
    cat: String,
    from: String,
    to: String,
) {
    // Does nothing if the category has no grouped entries.
    val entries = grouped.value[cat] ?: return
    val keys = entries.map { it.key }.toMutableList()
    val fromIdx = keys.indexOf(from)
    val toIdx = keys.indexOf(to)
    // Unknown keys or a move onto itself leave the order unchanged and give no haptic feedback.
    if (fromIdx >= 0 && toIdx >= 0 && fromIdx != toIdx) {
        keys.removeAt(fromIdx)
        // Example: [a, b, c], moving a onto c, gives [b, c] and then [b, c, a].
        keys.add(toIdx, from)
        order[cat] = keys
        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
    }
}

private fun save(order: SnapshotStateMap<String, List<String>>, prefs: SharedPreferences, cat: String) {
    val keys = order[cat]
    if (keys != null) {
        // Keys are joined with commas; apply() writes in the background.
        prefs.edit().putString("menuOrder.$cat", keys.joinToString(",")).apply()
    }
}

// Drops the saved order of the category being edited.
private fun resetOrder(order: SnapshotStateMap<String, List<String>>, prefs: SharedPreferences, editCat: MutableState<String?>) {
    // Throws if no category is being edited.
    val cat = editCat.value!!
    order.remove(cat)
    prefs.edit().remove("menuOrder.$cat").apply()
}

/**
 * A full-width cell that centres its content, with 2dp vertical padding.
 */
@Composable
private fun GridCell(content: @Composable () -> Unit) {
    Box(
        Modifier.fillMaxWidth()
            .padding(vertical = 2.dp),
        contentAlignment = Alignment.Center,
    ) { content() }

}
