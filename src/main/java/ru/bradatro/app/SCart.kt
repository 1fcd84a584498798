/*
 * Immutable record of three integer ids, display fields, amount and a price list of MPart.
 */
package ru.bradatro.app

data class SCart(val id: Int, val itemId: Int, val artikulId: Int, val title: String, val img: String, val color: String, val amount: Int, val price: List<MPart>)
