/*
 * Immutable record of one item: artikulId, stackable and cnt have defaults, and price may be null.
 */
package ru.bradatro.app

data class APick(
    val id: Int,
    val artikulId: Int = 0,
    val title: String,
    val color: String,
    val img: String,
    val kind: String,
    val level: Int,
    val dur: Int,
    val durMax: Int,
    val price: MPart?,
    val stackable: Boolean = true,
    val cnt: Int = 1
)
