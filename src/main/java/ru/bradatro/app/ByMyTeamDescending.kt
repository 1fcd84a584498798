/*
 * Comparator that puts pairs whose first value equals myTeam first.
 */
package ru.bradatro.app

import java.util.Comparator

private class ByMyTeamDescending<T>(private val result: FResult) : Comparator<T> {
    /**
     * The arguments are swapped, so true sorts before false.
     */
    override fun compare(a: T, b: T): Int = compareValues(
        (b as Pair<Int, *>).first == result.myTeam,
        (a as Pair<Int, *>).first == result.myTeam
    )
}
