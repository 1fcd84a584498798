/*
 * Builds the in-game menu as one ordered list of entries in the categories quick, game and app.
 * The entries come from fixed callbacks, the game's right-side items and the loaded menu data.
 * Each click runs a callback, sends a command through g, or opens an external link, and most game
 * actions then call onClose.
 */
package ru.bradatro.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.annotation.DrawableRes
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext

/**
 * The key prefix shows where the entry came from: q_ for fixed quick actions, r_ for right items,
 * m_ for menu commands and a_ for settings.
 */
data class MEntry(
    val key: String,
    val cat: String,        // quick | game | app
    @DrawableRes val iconRes: Int?,
    val title: String,
    val showBadge: Boolean = false,
    val badgeCount: Int = 0,
    val onClick: () -> Unit
)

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

// Menu commands that open an external link instead of being sent to the game
private val EXTERNAL = mapOf(
    "b_vk_chat" to "https://chat.example/join/invite",
    "b_tg" to "https://channel.example/news",
)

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
