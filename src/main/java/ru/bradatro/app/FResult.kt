/*
 * Immutable result record with teams as Int-keyed FPlayer lists, exp, honor, nullable coins
 * triple, money, items and actions.
 */
package ru.bradatro.app

data class FResult(
    val pending: Boolean,
    val title: String,
    val result: String,
    val myTeam: Int,
    val teams: List<Pair<Int, List<FPlayer>>>,
    val dropReady: Boolean,
    val exp: Int,
    val honor: Int,
    val coins: Triple<Int, Int, Int>?,
    val money: List<FMoney>,
    val items: List<FItem>,
    val actions: List<FAction>
)
