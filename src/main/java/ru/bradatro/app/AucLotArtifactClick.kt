/*
 * Click handler that passes the lot's artifactId and then its artikulId to onArtifact.
 */
package ru.bradatro.app

internal class AucLotArtifactClick(
    internal val onArtifact: Function2<Int, Int, Unit>,
    internal val lot: ALot,
) : Function0<Unit> {
    override fun invoke() {
        onArtifact.invoke(lot.artifactId, lot.artikulId)
    }
}
