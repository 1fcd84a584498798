/*
 * Bundles a letter with its screen states and GameWeb into a no-argument callback that forwards
 * everything to MailScreenHandlers.secondaryLetterAction each time it is invoked.
 */
package ru.bradatro.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class MailScreenSecondaryLetterAction(private val letter: MLetter, private val viewState: MutableState<*>, private val web: GameWeb, private val pendingState: MutableState<*>, private val resultState: MutableState<*>, private val countState: MutableIntState) : () -> Unit {
    /**
     * Nothing runs at construction; each invoke forwards the same references again.
     */
    override fun invoke() = MailScreenHandlers.secondaryLetterAction(letter, viewState, web, pendingState, resultState, countState)
}
