/*
 * Immutable value holding two integers plus lists of MPart and MLetter.
 */
package ru.bradatro.app

data class MBox(val count: Int, val max: Int, val balance: List<MPart>, val letters: List<MLetter>)
