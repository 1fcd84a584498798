/*
 * Immutable follow-up action offered by a fight's result: its id, the button title and the game
 * address the page goes to.
 */
package ru.bradatro.app

data class FAction(val id: String, val title: String, val url: String)
