/*
 * An immutable snapshot of the player's stats, currencies, location and status flags; mail is zero
 * when omitted.
 * fightId is the hero's current or last fight (0 for none).
 */
package ru.bradatro.app

data class Me(
    val id: Int, val nick: String, val level: Int, val kind: Int,
    val hp: Int, val hpMax: Int, val mp: Int, val mpMax: Int,
    val money: Double, val silver: Double, val gold: Double,
    val area: String, val inFight: Boolean, val farming: Boolean,
    val mail: Int = 0,
    val fightId: Int = 0,
)
