/*
 * Single lazy-list item that draws one team's card from its player list, titled "Ваша команда"
 * when team equals result.myTeam and "Противники" otherwise.
 */
package ru.bradatro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class TeamCardItem(
    private val team: Int,
    private val result: FResult,
    private val list: List<FPlayer>,
    private val onPlayerInfo: (FPlayer) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        TeamCard(
            if (team == result.myTeam) "Ваша команда" else "Противники",
            list,
            onPlayerInfo
        )
    }
}
