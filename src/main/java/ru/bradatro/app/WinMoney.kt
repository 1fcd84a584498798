/*
 * Draws amounts of money. MoneyLine is one row with a label on the left and the amount on the
 * right; WinMoney is the amount of one MPart alone, for prices, balances and rewards. The amount
 * is either coloured coin discs with counts, used when the coins list holds exactly three values,
 * or a currency image followed by the decimal amount. The same color argument tints the numbers
 * in both branches.
 */
package ru.bradatro.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Строка суммы: подпись слева, справа — три цветных кружка с числами (если coins из трёх значений),
 *  иначе иконка валюты и число amount без лишних нулей. */
@Composable
internal fun MoneyLine(
    label: String,
    coins: List<Int>?,
    amount: Double,
    currency: String,
    color: Color = LD.text,
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) lets the label take all leftover width, which pushes the amount to the right
        // edge.
        Text(label, color = LD.dim, fontSize = 14.sp, modifier = Modifier.weight(1f))
        MoneyAmount(coins, amount, currency, color, 16.sp)
    }
}

/** One amount of money (an MPart) without a label: the coins, or the currency icon and number. */
@Composable
fun WinMoney(part: MPart, fontSize: TextUnit, color: Color = LD.text) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        MoneyAmount(part.coins, part.amount, part.img, color, fontSize)
    }
}

/** The amount part of MoneyLine and WinMoney, drawn into the caller's row. */
@Composable
private fun RowScope.MoneyAmount(
    coins: List<Int>?,
    amount: Double,
    currency: String,
    color: Color,
    fontSize: TextUnit,
) {
    // A null coins list, or one with any other size such as two values, falls back to the amount
    // branch.
    if (coins != null && coins.size == 3) {
        // Destructuring takes elements 0, 1 and 2 in order, and each is paired with a fixed
        // disc colour below by position.
        val (gold, silver, bronze) = coins
        val coinDiscs = listOf(
            Color(0xFFF2C84B) to gold,
            Color(0xFFC9CDD2) to silver,
            Color(0xFFC98A52) to bronze,
        )
        coinDiscs.forEachIndexed { i, (coin, v) ->
            // Нулевые значения скрываются; последний кружок остаётся, если все три нулевые.
            if (v > 0 || (i == 2 && coins.all { it == 0 })) {
                Row(Modifier.padding(start = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The 14dp disc is filled with a radial gradient from the coin colour to
                    // the same colour at 55% alpha.
                    Box(
                        Modifier.size(14.dp).clip(CircleShape).background(
                            Brush.radialGradient(listOf(coin, coin.copy(alpha = 0.55f)))
                        )
                    )
                    Text(
                        " " + v,
                        color = color,
                        fontSize = fontSize,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Serif,
                    )
                }
            }
        }
    } else {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // With an empty currency string, only the number is shown.
            if (currency.isNotEmpty()) NetImage(currency, Modifier.size(16.dp))
            // The "%.2f" format uses the default locale, so the separator may be a comma or a
            // dot. For example, 12.50 becomes "12.5", and 3.00 becomes "3." and then "3".
            val formatted = "%.2f".format(amount)
            Text(
                " " + formatted.trimEnd('0').trimEnd(',', '.'),
                color = color,
                fontSize = fontSize,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
