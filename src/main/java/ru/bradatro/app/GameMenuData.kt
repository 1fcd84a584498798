/*
 * Keeps the game menu tree as Compose state so that readers recompose when it changes. load
 * restores the saved copy once and then replaces it with the server's version. apply and parse
 * turn the JSON into GMenu nodes. A response that fails or parses to an empty list leaves the
 * current tree in place.
 */
package ru.bradatro.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONArray
import org.json.JSONObject

/**
 * Дерево игрового меню. Загружается с GET /api/m/menu.php; до первой успешной
 * загрузки используется FALLBACK.
 */
object GameMenuData {
    /** Текущее дерево меню. */
    var items: List<GMenu> by mutableStateOf(FALLBACK)

    /**
     * Guards the saved-copy restore so that only the first load call reads it.
     */
    private var restored = false

    /**
     * Сначала (один раз) применяет сохранённое меню saved("menu"), затем
     * загружает свежее с сервера. Ошибки разбора и сети игнорируются.
     */
    suspend fun load() {
        if (!restored) {
            restored = true
            // Applied before the network call, so a saved menu appears even when the request below
            // fails.
            Net.saved("menu")?.let { j -> runCatching { apply(j) } }
        }
        runCatching { apply(Net.getJson("/api/m/menu.php", "menu")) }
    }

    private fun apply(j: JSONObject) {
        // getJSONArray throws when "items" is absent; load's runCatching absorbs that, and the
        // tree stays unchanged.
        val parsed = parse(j.getJSONArray("items"))
        // An empty array is treated as no data, so an empty server reply cannot wipe the menu.
        if (parsed.isNotEmpty()) items = parsed
    }

    /**
     * Recurses through each node's "items"; leaf nodes end up with an empty list.
     */
    private fun parse(arr: JSONArray): List<GMenu> = (0 until arr.length()).map { i ->
        val o = arr.getJSONObject(i)
        var title = o.optString("title"); var pict = o.optString("pict")
        val command = o.optString("command")
        // Для отдельных команд подписи и картинка задаются на клиенте.
        if (command == "b04") { title = "Инст"; pict = "inst" }
        if (command == "b52") title = "Карта инстов"
        // A missing or non-array "items" becomes an empty JSONArray, which stops the recursion.
        GMenu(o.optInt("id"), title, command, pict, parse(o.optJSONArray("items") ?: JSONArray()))
    }
}
