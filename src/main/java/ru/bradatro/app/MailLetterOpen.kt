/*
 * Pairs a letter with its callback as a zero-argument action that can fire repeatedly.
 */
package ru.bradatro.app

/**
 * Opens the given letter through the supplied callback.
 */
class MailLetterOpen constructor(
    private val onOpen: (MLetter) -> Unit,
    private val letter: MLetter
) : () -> Unit {
        override fun invoke() {
        onOpen(letter)
        }
}
