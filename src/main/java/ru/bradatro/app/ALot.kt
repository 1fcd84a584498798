/*
 * Immutable record of one lot, with item details, seller, price amounts and flags for allowed
 * actions.
 */
package ru.bradatro.app

/**
 * Each price field is a nullable MPart, so a missing amount is null.
 */
data class ALot(
    val id: Int, val artifactId: Int, val artikulId: Int,
    val title: String, val color: String, val img: String, val kind: String,
    val level: Int, val dur: Int, val durMax: Int, val n: Int,
    val rest: String, val who: String, val whoLevel: Int,
    val superLot: Boolean, val bid: MPart?, val nextBid: MPart?, val buyout: MPart?,
    val cost: MPart?, val income: MPart?,
    val mine: Boolean, val myBid: Boolean, val canBid: Boolean, val canBuyout: Boolean,
    val cancel: MPart?,
)
