/*
 * Bundles a letter with its screen states and GameWeb into a no-argument callback that forwards
 * everything to MailScreenHandlers.primaryLetterAction each time it is invoked.
 */
package ru.bradatro.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class MailScreenPrimaryLetterAction(private val letter: MLetter, private val viewState: MutableState<*>, private val web: GameWeb, private val pendingState: MutableState<*>, private val resultState: MutableState<*>, private val countState: MutableIntState) : () -> Unit {
    /**
     * The state holders go over as references, so the handler sees their values at call time.
     */
    override fun invoke() = MailScreenHandlers.primaryLetterAction(letter, viewState, web, pendingState, resultState, countState)
}
