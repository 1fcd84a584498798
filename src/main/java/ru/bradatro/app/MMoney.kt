/*
 * Money value holding an amount and a pay figure, each with an optional coins list.
 */
package ru.bradatro.app

data class MMoney(val title: String, val amount: Double, val img: String,
                  val coins: List<Int>?, val pay: Double, val payCoins: List<Int>?)
