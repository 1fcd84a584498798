/*
 * Immutable value pairing a title and img string with a Double amount.
 */
package ru.bradatro.app

data class FMoney(val title: String, val amount: Double, val img: String)
