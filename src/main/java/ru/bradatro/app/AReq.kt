/*
 * Immutable record joining item fields with counts, owner details, nullable cost and total, and
 * permission flags.
 */
package ru.bradatro.app

/**
 * No field has a default, so every value must be given when it is built.
 */
data class AReq(
    val id: Int,
    val artikulId: Int,
    val title: String,
    val color: String,
    val img: String,
    val kind: String,
    val level: Int,
    val dur: Int,
    val durMax: Int,
    val n: Int,
    val nMax: Int,
    val nSold: Int,
    val rest: String,
    val who: String,
    val whoLevel: Int,
    val superLot: Boolean,
    val cost: MPart?,
    val total: MPart?,
    val have: Int,
    val mine: Boolean,
    val canSell: Boolean,
    val canCancel: Boolean
)
