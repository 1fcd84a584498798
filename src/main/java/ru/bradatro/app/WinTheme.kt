/*
 * Holds the app's shared Compose colours, all fully opaque ARGB values, plus vertical gradient
 * brushes built once from them on first access.
 */
package ru.bradatro.app

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

object WinTheme {
    val bgTop = Color(0xFF3B2A1A)
    val bgMid = Color(0xFF20160D)
    val bgBot = Color(0xFF150E08)
    /**
     * Must stay below the colours it uses, since object properties initialise in declaration
     * order; the gradient runs from bgTop at the top to bgBot at the bottom.
     */
    val bgBrush: Brush = Brush.verticalGradient(listOf(bgTop, bgMid, bgBot))

    val cardTop = Color(0xFF2E2216)
    val cardBot = Color(0xFF21170F)
    val cardBrush: Brush = Brush.verticalGradient(listOf(cardTop, cardBot))
    val cardBorder = Color(0xFF6E4F2A)

    val goldTitle = Color(0xFFFFD76A)
    val goldLight = Color(0xFFFFE7A0)

    val crimsonTop = Color(0xFFA5231A)
    val crimsonBot = Color(0xFF6E120C)
    val crimsonBrush: Brush = Brush.verticalGradient(listOf(crimsonTop, crimsonBot))

    val danger = Color(0xFFFF7A6A)
    val okGreen = Color(0xFF8BE06A)

    val warnAmber = Color(0xFFFFB85C)

    // Names the windows read for colours that LD and the values above already hold.
    val gold = LD.gold
    val dim = LD.dim
    val textDim = LD.dim
    val textMain = LD.text
    val accentC = goldTitle
    val clanTag = LD.ice
    val levelC = warnAmber
    val hpGreen = okGreen
}

// Flat colour names that the creature window reads, for the same colours.
val WinText = LD.text
val WinMuted = LD.dim
val WinGold = LD.gold
val WinRed = LD.hp
val WinBorder = WinTheme.cardBorder
