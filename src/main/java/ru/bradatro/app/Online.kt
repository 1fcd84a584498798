/*
 * Who is online: players here and in other locations, with the totals users.php gives.
 */
package ru.bradatro.app

data class Online(
    val here: List<Player>, val other: List<Player>, val otherTitle: String,
    val instances: Int, val total: Int, val hidden: Boolean, val area: String,
)
