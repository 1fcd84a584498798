/*
 * Click handler that passes a blind's artikulId to onArtifact, with 0 as the first argument.
 */
package ru.bradatro.app

internal class OfficialArtifactClick(
    private val onArtifact: (Int, Int) -> Unit,
    private val blind: ABlind,
) : () -> Unit {

    override fun invoke() = onArtifact(0, blind.artikulId)
}
