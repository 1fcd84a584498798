/*
 * Handles the game's menu bar and draws a row of quick item buttons. A click on a menu item with
 * children opens or closes its submenu in the shared MutableState. A click on a leaf item clears
 * that state and then either opens an external link or sends the command to GameWeb. QuickRow
 * builds its buttons from GameWeb.rightItems and finds each icon with rmIcon.
 */
package ru.bradatro.app

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

// Click handling of the game menu bar, the icon lookup for items and the quick item row.

// Menu commands that open an external link instead of a game page.
private val EXTERNAL = mapOf(
    "b_vk_chat" to "https://chat.example/join/invite",
    "b_tg" to "https://channel.example/game"
)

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
