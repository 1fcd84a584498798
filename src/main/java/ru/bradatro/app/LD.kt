/*
 * Holds the shared colour constants used to draw the interface.
 */
package ru.bradatro.app

import androidx.compose.ui.graphics.Color

/** Цветовая палитра интерфейса. */
object LD {
    val bg = Color(0xFF070E16)
    /**
     * Colours are packed ARGB values. This one alone has an alpha below FF, so it is drawn
     * translucent over whatever lies beneath.
     */
    val panel = Color(0xCC101820)
    /**
     * This is the opaque counterpart, for surfaces that must not show through.
     */
    val panelSolid = Color(0xFF121A22)
    val panel2 = Color(0xFF1A2430)
    val iron = Color(0xFF5A6A78)
    val copper = Color(0xFFB87333)
    val gold = Color(0xFFE0B45A)
    val goldHi = Color(0xFFF6E0A0)
    val ice = Color(0xFF9EC8E8)
    val text = Color(0xFFE8F0F6)
    val dim = Color(0xFF8FA0B0)
    val hp = Color(0xFFC43C30)
    val mp = Color(0xFF2F6CB8)
    val green = Color(0xFF6BB04A)
    val ink = Color(0xFF0A1218)
    val ember = Color(0xFF6AA0C8)
    val danger = Color(0xFFE5675B)

    // Names the windows read; all but divider are colours above under the windows' own words.
    val accent = gold
    val muted = dim
    val ok = green
    val surface2 = panel2
    val faint = iron
    val divider = Color(0xFF2C3A48)
}
