/*
 * Renders the second team's card for a fight and marks it as the winner only when winTeam equals
 * 2.
 */
package ru.bradatro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONArray

@Composable
internal fun LazyItemScope.FightInfoTeam2Item(
    team2: JSONArray,
    winTeam: Int,
    stack: WinStack,
    fight: Win.FightInfo,
) {
    FightTeamCard("Команда 2", team2, winTeam == 2, stack, fight.fightId)
}
