/*
 * Immutable record pairing an id and title with a Double rate.
 */
package ru.bradatro.app

data class ADur(val id: Int, val title: String, val rate: Double)
