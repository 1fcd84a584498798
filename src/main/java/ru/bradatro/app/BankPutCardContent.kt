/*
 * Renders one inventory item as an icon, a title coloured by quality and a button that always asks
 * bankDoAct to put the item into the cell. Unlike the take card, it has no inBank condition, and
 * its icon is 46 dp rather than 48. The request carries the artifact id and the item's full count.
 * Its result reaches the UI only through the shared busy, err, notice and data states.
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

/** Card body for an inventory item with a button that puts it into the bank cell. */
internal class BankPutCardContent(
    private val item: JSONObject,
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
                            size = 46.dp,
                            qty = item.optInt("cnt", 1)
                        )
                        Spacer(Modifier.width(10.dp))
                        // weight(1f) gives the title the remaining width of the row, so the button
                        // stays at the right edge.
                        Text(
                            str(item, "title"),
                            color = winQColor(str(item, "color")),
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.weight(1f)
                        )
                        // Because it is remembered on scope, aid and item, the lambda is kept
                        // across recompositions and rebuilt only when one of those keys changes.
                        WinOutlined("В ячейку", onClick = remember(scope, aid, item) { {
                            // The count defaults to 1 when cnt is absent. An item with cnt 12
                            // sends "12", which moves the whole stack.
                            bankDoAct(
                                scope,
                                busy,
                                err,
                                notice,
                                data,
                                mapOf(
                                    "action" to "put",
                                    "artifact_id" to aid.toString(),
                                    "cnt" to (item.optInt("cnt", 1)).toString()
                                )
                            )
                        } }, height = 34.dp)
                    }

    }
}
