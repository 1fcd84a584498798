/*
 * Immutable player record; area defaults to an empty string and mobile to false when omitted.
 */
package ru.bradatro.app

data class Player(val id: Int, val nick: String, val level: Int, val enemy: Boolean, val ghost: Boolean, val inFight: Boolean, val self: Boolean, val clan: String, val area: String = "", val mobile: Boolean = false)
