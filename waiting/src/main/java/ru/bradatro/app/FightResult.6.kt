/*
 * Draws one team's fight results as a Compose card: a title, a header row of column names, one row
 * per FPlayer, then either a loot legend or a bottom gap. CardHead supplies the title, and
 * TeamCard holds no state, so each recomposition rebuilds the table from the players list it is
 * given. Row taps are only passed to the caller through onPlayer. The header labels and the data
 * cells use the same fixed widths, which keeps the columns lined up.
 */
package ru.bradatro.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// --- helpers ---
@Composable
private fun CardHead(text: String) {
    // Fills the card's width so the title sits at the left above the table, with the same 12dp
    // side padding as the rows below it.
    Text(
        text,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 10.dp),
        fontSize = 13.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp,
        color = LD.dim,
    )
}

@Composable
private fun TeamCard(
    title: String,
    players: List<FPlayer>,
    onPlayer: (FPlayer) -> Unit,
) {
    // Children are stacked top to bottom in this order: title, header, player rows, and then the
    // legend or spacer.
    Column(
        Modifier
            .card()
            ,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        CardHead(title)
        // Column header
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 6.dp)
            ,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The weights and widths here must match the data cells in each player row; changing
            // one side misaligns the columns.
            Text("Боец", Modifier.weight(1f),  color = LD.dim, fontSize = 11.sp)
            Text("Урон", Modifier.width(56.dp),  color = LD.dim, fontSize = 11.sp)
            Text("Убийств", Modifier.width(56.dp),  color = LD.dim, fontSize = 11.sp)
            Text("Опыт", Modifier.width(44.dp),  color = LD.dim, fontSize = 11.sp)
        }
        players.forEach { p ->
            // Невидимки и бойцы без userId, id и не боты не ведут на профиль по клику.
            val profilable = !p.invisible && (p.userId > 0 || p.bot || p.id > 0)
            // The clickable modifier comes before the padding, so the padded area also responds to
            // taps. Rows that are not profilable get a plain Modifier and ignore taps.
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(if (p.me) Color(0x33E2B45A) else Color.Transparent)
                    .then(
                        if (profilable) Modifier.clickable { onPlayer(p) }
                        else Modifier
                    )
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // This inner row takes all the width left after the 156dp of fixed columns. Its
                // name Text also has weight 1f and cuts off with an ellipsis, so the level, icons
                // and fled label stay fully visible.
                Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                    // The name is underlined only when the row can be clicked, which signals that
                    // tapping it opens a profile.
                    Text(
                        p.name,
                        Modifier.weight(1f),
                        color = when {
                            // The me branch is checked first, so a bot that is also the current
                            // player is shown in gold.
                            p.me -> LD.gold
                            p.bot -> Color(0xFF9DB8E8)
                            else -> LD.text
                        },
                        fontSize = 14.sp, fontWeight = FontWeight.Bold,
                        textDecoration = if (profilable) TextDecoration.Underline else TextDecoration.None,
                        overflow = TextOverflow.Ellipsis, maxLines = 1,
                    )
                    Text(" [${p.level}]",  color = LD.dim, fontSize = 12.sp)
                    // Each badge is preceded by its own 4dp spacer, so the gaps stay even
                    // whichever badges appear.
                    if (p.loot) {
                        Spacer(Modifier.width(4.dp))
                        Image(
                            painterResource(R.drawable.ff_loot),
                            contentDescription = "Получены ценности",
                            Modifier.size(16.dp)
                        )
                    }
                    if (p.injury) {
                        Spacer(Modifier.width(4.dp))
                        Image(
                            painterResource(R.drawable.ff_injury),
                            contentDescription = "Травма",
                            Modifier.size(16.dp)
                        )
                    }
                    if (p.fled) Text("  сбежал",  color = LD.dim, fontSize = 11.sp)
                }
                // Damage, kills and experience are printed as raw numbers with no grouping or
                // unit.
                Text(p.dmg.toString(), Modifier.width(56.dp),
                    color = Color(0xFFFF8A6A), fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Text(p.kills.toString(), Modifier.width(56.dp),
                    color = LD.text, fontSize = 14.sp)
                Text(p.exp.toString(), Modifier.width(44.dp),
                    color = Color(0xFF9FE07A), fontSize = 14.sp)
            }
        }
        // The legend appears only when at least one player has loot. Otherwise, including for an
        // empty list, a 6dp spacer keeps the bottom edge of the card consistent.
        if (players.any { it.loot }) {
            Row(
                Modifier.padding(start = 12.dp, bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Image(
                    painterResource(R.drawable.ff_loot),
                    contentDescription = null,
                    Modifier.size(14.dp)
                )
                Text(" — получил добычу",  color = LD.dim, fontSize = 11.sp)
            }
        } else {
            Spacer(Modifier.height(6.dp))
        }
    }
}
