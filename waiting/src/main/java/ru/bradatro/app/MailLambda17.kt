/*
 * Packs a flag, two suppliers and two states into one reusable no-argument function object.
 */
package ru.bradatro.app

import androidx.compose.runtime.MutableState

class MailLambda17(
    private val flag: Boolean,
    private val first: () -> Any?,
    private val second: () -> Any?,
    private val firstState: MutableState<*>,
    private val secondState: MutableState<*>
) : () -> Any? {
    /**
     * The result is exactly what mailAction17 returns, computed again on every call.
     */
    override fun invoke(): Any? =
        mailAction17(flag, first, second, firstState, secondState)
}
