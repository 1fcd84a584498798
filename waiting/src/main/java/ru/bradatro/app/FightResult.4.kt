/*
 * Serializable records describing a finished fight (score tables, items, currencies, dungeon-clear
 * rewards), plus a Compose card that draws the loot part of a result. LootCard reads only
 * dropReady, coins, money, items, exp and honor from FResult. It picks one of three states: a
 * spinner while the drop is not ready, a message when nothing was earned, or rows of coins,
 * currencies and a two-column item grid. Tapping an item hands that item's uses value to the
 * caller's onItem callback.
 */
package ru.bradatro.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.Serializable

// ════════════════ fights ════════════════

@Serializable data class FScoreRow(
    val rank: Int, val isEnemy: Boolean, val name: String, val heroes: Int,
    val dmg: Int, val pct: Double, val img: String, val cls: String,
)
/**
 * Both lists hold the same row type; each row's isEnemy field tells the sides apart as well.
 */
@Serializable data class FScore(val us: List<FScoreRow>, val them: List<FScoreRow>)
@Serializable data class FItem(
    val hover: String, val img: String,
    val q: String, val uses: Int,
)
@Serializable data class FMoney(val amount: Double, val img: String)
@Serializable data class FSubDrop(
    val hover: String, val img: String,
    val chance: String, val bold: Boolean, val red: Boolean,
)

@Serializable data class FDungClear(
    val img: String, val title: String, val rewardCoins: Int,
    val rewardHonor: Int, val prevCleared: Int, val myRank: Int, val totalPlace: Int,
    val rewardIds: List<String>,
)

/**
 * Every loot field has a default, so a result can be decoded without loot data. dropReady defaults
 * to true, so the loot shows at once. coins is read as (gold, silver, bronze) by LootCard.
 */
@Serializable
data class FResult(
    val killerIdx: Int, val goldX: Int, val silverX: Int, val bronzeX: Int,
    val exp: Int, val honor: Int,
    val coins: Triple<Int, Int, Int>? = null, val money: List<FMoney> = emptyList(),
    val items: List<FItem> = emptyList(),
    val dropReady: Boolean = true, val fightType: String,
    val log: List<String> = emptyList(), val score: FScore? = null,
    val dungClear: FDungClear? = null,
)

// Loot card: coins, currencies and dropped items; shows a spinner until the drop is counted.
@Composable
fun LootCard(result: FResult, onItem: (Int) -> Unit) {
    Column(Modifier.card()) {
        CardHead("Добыча")
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // This check comes first, so an uncounted drop shows the spinner even when every loot
            // field is still empty.
            if (!result.dropReady) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.size(18.dp), color = LD.gold, strokeWidth = 2.dp)
                    Spacer(Modifier.width(10.dp))
                    Text("Подсчёт добычи…", color = LD.dim, fontSize = 14.sp)
                }
            } else if (result.coins == null && result.money.isEmpty() && result.items.isEmpty() &&
                result.exp == 0 && result.honor == 0
            ) {
                // Exp and honor count as earned here, so either one alone sends control to the
                // else branch.
                Text(
                    "В этом бою ничего не получено",
                    Modifier.fillMaxWidth().padding(vertical = 4.dp),
                    color = LD.dim, fontSize = 14.sp,
                )
            } else {
                if (result.coins != null || result.money.isNotEmpty()) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(14.dp),
                    ) {
                        // Bronze is always drawn once coins is present, even at zero. For example,
                        // (0, 0, 5) shows only bronze, while (2, 0, 5) shows all three.
                        result.coins?.let { (gold, silver, bronze) ->
                            if (gold > 0) CoinBig(gold, Color(0xFFF2C84B))
                            // silver is shown whenever there is gold, even if zero
                            if (silver > 0 || gold > 0) CoinBig(silver, Color(0xFFC9CDD2))
                            CoinBig(bronze, Color(0xFFC98A52))
                        }
                        for (m in result.money) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                if (m.img.isNotEmpty()) NetImage(m.img, Modifier.size(18.dp))
                                // The amount is fixed to two decimals, and then trailing zeros and
                                // a dangling separator are cut off. For example, 12.5 becomes
                                // "12.50" and then "12.5", and 3.0 becomes "3.00", then "3.", then
                                // "3". The comma covers locales that use it as the decimal mark.
                                Text(
                                    " " + "%.2f".format(m.amount).trimEnd('0').trimEnd(',', '.'),
                                    color = LD.text, fontSize = 16.sp, fontWeight = FontWeight.Bold,
                                )
                            }
                        }
                    }
                }
                // Items are laid out in pairs, so 3 items give the rows [a, b] and [c].
                for (row in result.items.chunked(2)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        for (item in row) {
                            ItemTile(item, Modifier.weight(1f)) { onItem(item.uses) }
                        }
                        // A lone last item gets an equal-weight spacer, so it keeps half the width
                        // instead of stretching across the row.
                        if (row.size == 1) Spacer(Modifier.weight(1f))
                    }
                }
            }
        }
    }
}
