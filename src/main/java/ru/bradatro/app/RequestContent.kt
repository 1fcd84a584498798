/*
 * Draws one request card per index, passing true for the card's flag only in myrequest mode, and
 * routes its taps to the given callbacks.
 */
package ru.bradatro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class RequestContent(
    private val items: List<AReq>,
    private val state: AucState,
    private val onArtifact: (Int, Int) -> Unit,
    private val onUser: (String) -> Unit,
    private val onSell: (AReq) -> Unit,
    private val onCancel: (AReq) -> Unit
) {
    @Composable
    operator fun invoke(scope: (LazyItemScope), i: Int) {
        val request = items[i]
        // Artifact taps always send 0 along with the request's artikulId.
        RequestCard(request, state.mode == "myrequest", { onArtifact(0, request.artikulId) }, {
            // A blank who value makes the user tap do nothing.
            if (request.who.isNotBlank()) onUser(request.who)
        }, { onSell(request) }) { onCancel(request) }
    }
}
