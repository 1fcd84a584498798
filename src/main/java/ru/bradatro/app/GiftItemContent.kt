/*
 * Renders one row of the gift list; clicking pushes an artifact built from the gift's id and
 * artikul_id onto the shared stack.
 *
 * FriendsGiftPicker, the friends screen's gift strip:
 * Renders one lazy-list item: a card whose header can show a daily sent count against a limit,
 * above a horizontal strip of gifts read from a JSON array. Selection and error reporting go
 * through the two mutable states passed in, which the caller owns. Tapping an allowed gift writes
 * its id to selectedGiftId, and tapping a locked one writes a message to err. Because
 * selectedGiftId.value is read during composition, changing it recomposes the strip so the
 * highlight follows the selection.
 */
package ru.bradatro.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONArray

/**
 * Lazy list item for one gift: shows its card and opens the artifact on click.
 * Rows whose entry is not a JSON object are skipped.
 */
internal class GiftItemContent(
    private val gifts: JSONArray,
    private val stack: WinStack,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val g = gifts.optJSONObject(index) ?: return
        // optInt gives 0 for a missing or non-numeric id, so such a gift still pushes an entry
        // with 0 in that place.
        WinCard(
            onClick = { stack.push(Win.Artifact(g.optInt("id"), g.optInt("artikul_id"))) },
        ) { GiftCardContent(g)(this) }
    }
}

/**
 * The array and the two counts are fixed references for the object's life, so only the two states
 * can change what is drawn.
 */
class FriendsGiftPicker(
    private val availGifts: JSONArray,
    private val maxDay: Int,
    private val sentToday: Int,
    private val selectedGiftId: MutableIntState,
    private val err: MutableState<String>,
) {
    @Composable
    fun LazyItemScope.Content() {
        WinCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "\u041f\u043e\u0434\u0430\u0440\u043e\u043a \u0434\u043b\u044f \u043e\u0442\u043f\u0440\u0430\u0432\u043a\u0438",
                    modifier = Modifier.weight(1f),
                    color = WinTheme.goldLight,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                )
                // A maxDay of zero or less hides the counter. Otherwise the colour switches once
                // sentToday reaches maxDay: 2 / 3 uses okGreen, but 3 / 3 does not.
                if (maxDay > 0) {
                    Text(
                        "\u0421\u0435\u0433\u043e\u0434\u043d\u044f: $sentToday / $maxDay",
                        color = if (sentToday < maxDay) WinTheme.okGreen else LD.dim,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            Spacer(Modifier.height(8.dp))
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // There is one slot per array index. An entry that is not a JSON object returns
                // early from the item lambda and draws nothing.
                items(availGifts.length()) { i ->
                    val g = availGifts.optJSONObject(i) ?: return@items
                    // A missing or non-numeric id reads as 0, and a missing allow reads as false,
                    // so such an entry behaves as locked.
                    val id = g.optInt("id")
                    val allow = g.optBoolean("allow")
                    val selected = selectedGiftId.value == id
                    Column(
                        Modifier
                            .width(74.dp)
                            .clickable {
                                // Tapping a locked gift never touches the selection, so the
                                // previously selected gift stays highlighted.
                                if (allow) {
                                    selectedGiftId.value = id
                                } else {
                                    // Locked gift: show its own error text or a generic one
                                    err.value = str(g, "error").ifBlank {
                                        "\u041f\u043e\u0434\u0430\u0440\u043e\u043a \u0435\u0449\u0451 \u043d\u0435 \u043e\u0442\u043a\u0440\u044b\u0442"
                                    }
                                }
                            },
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // The tint goes by priority: selected first, then allowed, then locked.
                        // Only an allowed, unselected gift uses its own color field; the other two
                        // cases use fixed hex values.
                        WinIcon(
                            str(g, "img"),
                            if (selected) "#F0C86E" else if (allow) str(g, "color") else "#444444",
                            size = 46.dp,
                        )
                        // The title follows the same selected, allowed, locked priority. It is
                        // capped at two lines to fit the 74 dp column.
                        Text(
                            str(g, "title"),
                            modifier = Modifier.padding(top = 3.dp),
                            color = if (selected) WinTheme.goldLight else if (allow) LD.text else LD.dim,
                            fontSize = 10.sp,
                            lineHeight = 12.sp,
                            maxLines = 2,
                        )
                    }
                }
            }
        }
    }
}
