/*
 * Immutable record holding item details, durability, status and the caller's bidding state.
 */
package ru.bradatro.app

/**
 * Generated equality covers every field, including the nullable MPart amounts.
 */
data class ABlind(
    val id: Int, val artikulId: Int,
    val title: String, val color: String, val img: String, val kind: String, val level: Int,
    val dur: Int, val durMax: Int, val n: Int,
    val end: String, val step: MPart?, val status: Int, val statusTitle: String,
    val canBid: Boolean, val myBids: Int, val myMax: MPart?, val defaultBid: MPart?,
)
