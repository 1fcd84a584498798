/*
 * Holds the built-in menu tree, a map from action keys to outside links, and a helper that turns a
 * picture key into an Android drawable id. Unknown pictures always get a generic icon.
 */
package ru.bradatro.app

import android.content.Context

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
