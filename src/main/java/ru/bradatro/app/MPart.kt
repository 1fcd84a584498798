/*
 * Immutable part record combining a type string, an amount, optional coins, an image and texts.
 */
package ru.bradatro.app

data class MPart(val type: String, val mt: Int, val amount: Double,
                 val coins: List<Int>?, val img: String, val title: String,
                 val text: String, val cnt: Int)
