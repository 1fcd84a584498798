/*
 * Immutable holder of cost figures, amount and request limits, and two flags.
 */
package ru.bradatro.app

data class AMeta(
    val minCost: Double,
    val commission: Double,
    val superCost: Double,
    val maxAmount: Int,
    val requestNum: Int,
    val requestMax: Int,
    val canBlind: Boolean,
    val canSuper: Boolean
)
