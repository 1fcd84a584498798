/*
 * Shows today's arena pass count and, once daily passes run out, offers to buy five more for gold
 * or diamonds. A button buys nothing itself: it writes a prompt and request parameters into
 * arenaConfirm for whoever observes that state.
 */
package ru.bradatro.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Содержимое карточки пропусков арены с кнопками докупки.
internal class PassesContent internal constructor(
    private val passes: Int,
    private val buyGold: MPart?,
    private val buyDmd: MPart?,
    private val extraPasses: Int,
    private val arenaConfirm: MutableState<Pair<String, Map<String, String>>?>,
) {
    /**
     * Draws into the caller's column, so it must run inside a ColumnScope, such as the content of
     * WinCard.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        // --- Пропуски ---
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Пропуски на сегодня", color = WinTheme.goldLight, fontSize = 14.sp,
                fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            // Extra passes are appended only when positive and keep the count green, so "0 (+5
            // доп.)" is green while a plain 0 uses the danger colour.
            Text(passes.toString() + (if (extraPasses > 0) " (+$extraPasses доп.)" else ""),
                color = if (passes > 0 || extraPasses > 0) WinTheme.okGreen else WinTheme.danger,
                fontSize = 15.sp, fontWeight = FontWeight.Bold)
        }
        // The offer needs the day's passes to be used up and at least one price; extra passes do
        // not hide it.
        if (passes <= 0 && (buyGold != null || buyDmd != null)) {
            Spacer(Modifier.height(8.dp))
            Text("Дневные пропуски закончились. Можно докупить 5 пропусков:", color = LD.dim, fontSize = 12.sp)
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                if (buyGold != null) {
                    // With coins [150, 0, 0] the label is 150з; otherwise amount is truncated, so
                    // 12.9 shows 12.
                    val t = if (buyGold.coins?.size == 3 && buyGold.coins[0] > 0) "${buyGold.coins[0]}з" else buyGold.amount.toInt().toString()
                    WinOutlined("Купить 5 ($t)", {
                        // The type code marks the currency: 1 for gold here, 3 for diamonds below.
                        arenaConfirm.value = "Купить 5 пропусков за $t?" to mapOf("action" to "buy_propusk", "type" to "1")
                    }, Modifier.weight(1f), height = 38.dp)
                }
                // String.format follows the default locale, so the separator may be a comma; 2.50
                // becomes 2.5 and 10.00 becomes 10.
                if (buyDmd != null) {
                    // Два знака после запятой без лишних нулей и разделителя в конце
                    val d = String.format("%.2f", buyDmd.amount).trimEnd('0').trimEnd('.', ',')
                    WinOutlined("Купить 5 ($d брил.)", {
                        arenaConfirm.value = "Купить 5 пропусков за $d брил.?" to mapOf("action" to "buy_propusk", "type" to "3")
                    }, Modifier.weight(1f), height = 38.dp)
                }
            }
        }
    }
}
