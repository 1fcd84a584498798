/*
 * Renders one bank-cell item as a row with an icon, a title coloured by quality and, only when
 * inBank is true, a take button. The button hands bankDoAct the shared busy, err, notice and data
 * states along with a take request for this artifact id and its whole count. Any outcome reaches
 * the screen through those states, not through a return value.
 */
package ru.bradatro.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

/** Card body for an item stored in the bank cell; offers a take button while in the bank. */
internal class BankTakeCardContent(
    private val item: JSONObject,
    private val inBank: Boolean,
    private val scope: CoroutineScope,
    private val aid: Int,
    private val busy: MutableState<Boolean>,
    private val err: MutableState<String>,
    private val notice: MutableState<String>,
    private val data: MutableState<JSONObject?>
) {
    @Composable
    fun ColumnScope.Content() {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        WinIcon(
                            str(item, "img"),
                            str(item, "color"),
                            size = 48.dp,
                            qty = item.optInt("cnt", 1)
                        )
                        Spacer(Modifier.width(10.dp))
                        // weight(1f) lets the title fill the width left after the icon and spacer,
                        // which keeps the button at the end of the row.
                        Text(
                            str(item, "title"),
                            color = winQColor(str(item, "color")),
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.weight(1f)
                        )
                        // When inBank is false, the row shows only the icon and title and offers
                        // no action.
                        if (inBank) {
                            // The click lambda is remembered per scope, aid and item, so
                            // recompositions reuse it until one of those keys changes.
                            WinOutlined("Забрать", onClick = remember(scope, aid, item) { {
                                // cnt falls back to 1 when the item has none. Otherwise the whole
                                // stack is requested: cnt 5 sends "5".
                                bankDoAct(
                                    scope,
                                    busy,
                                    err,
                                    notice,
                                    data,
                                    mapOf(
                                        "action" to "take",
                                        "artifact_id" to aid.toString(),
                                        "cnt" to (item.optInt("cnt", 1)).toString()
                                    )
                                )
                            } }, height = 34.dp)
                        }
                    }

    }
}
