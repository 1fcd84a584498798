/*
 * Reads and writes the ordered top bar command ids as one comma-joined string under "topbar" in
 * the private "ld" preferences. load returns DEFAULT until save has stored a value.
 */
package ru.bradatro.app

import android.content.Context

/**
 * The user's chosen top bar actions, stored in order as command ids
 * (e.g. "m_b07").
 */
object TopBarPrefs {
    val DEFAULT = listOf("m_b07", "m_b06", "m_b04", "m_b36", "m_b37", "m_b02")

    fun load(ctx: Context): List<String> {
        val raw = ctx.getSharedPreferences("ld", Context.MODE_PRIVATE)
            .getString("topbar", null) ?: return DEFAULT
        // Blank pieces are dropped. distinct runs after the remap, so a stored "m_b52" and "m_b04"
        // collapse into one entry.
        return raw.split(',').filter { it.isNotEmpty() }
            // Stored "m_b52" entries are read as "m_b04".
            .map { if (it == "m_b52") "m_b04" else it }
            .distinct()
    }

    /**
     * apply() commits the edit without blocking the caller.
     */
    fun save(ctx: Context, keys: List<String>) =
        ctx.getSharedPreferences("ld", Context.MODE_PRIVATE).edit()
            .putString("topbar", keys.joinToString(",")).apply()
}
