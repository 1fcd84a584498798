/*
 * Renders the first team's card for a fight and marks it as the winner only when winTeam equals 1.
 */
package ru.bradatro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONArray

@Composable
internal fun LazyItemScope.FightInfoTeam1Item(
    team1: JSONArray,
    winTeam: Int,
    stack: WinStack,
    fight: Win.FightInfo,
) {
    FightTeamCard("Команда 1", team1, winTeam == 1, stack, fight.fightId)
}
