/*
 * Immutable per-player record holding ids, name, level, exp, dmg, heal, kills and honor counters
 * plus boolean flags; as a data class it compares by field values.
 */
package ru.bradatro.app

data class FPlayer(
    val id: Int,
    val userId: Int,
    val botId: Int,
    val botArtikulId: Int,
    val name: String,
    val level: Int,
    val me: Boolean,
    val bot: Boolean,
    val invisible: Boolean,
    val exp: Int,
    val dmg: Int,
    val heal: Int,
    val kills: Int,
    val honor: Int,
    val loot: Boolean,
    val injury: Boolean,
    val fled: Boolean
)
