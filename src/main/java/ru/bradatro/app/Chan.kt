/*
 * Defines the chat channels, each with a bit value, a title, a display color and a flag for
 * whether messages can be sent to it.
 */
package ru.bradatro.app

import androidx.compose.ui.graphics.Color

/** Каналы чата (бит) + цвета. */
enum class Chan(val bit: Int, val title: String, val color: Color, val canTalk: Boolean) {
    /**
     * ALL has bit 0 and cannot be sent to; every other channel has its own distinct power of two.
     */
    ALL(0, "Все", Color(0xFFE2B45A), false),
    AREA(1, "Общий", Color(0xFFF1E3C6), true),
    PRIVATE(2, "Приват", Color(0xFFFF8FB8), false),
    CLAN(4, "Клан", Color(0xFF6FD06F), true),
    TRADE(8, "Торг", Color(0xFFD38CFF), true),
    PARTY(16, "Группа", Color(0xFF7FA8FF), true),
    FIGHT(128, "Бой", Color(0xFFFF9C6B), false),
}
