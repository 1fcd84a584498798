/*
 * Lets the user write a mail letter with an optional coin amount, a cash-on-delivery switch and
 * one item from the bag, then send it. The bag is fetched once from the compose endpoint when the
 * screen first appears, and it feeds both the attach button and the picker sheet. The letter
 * fields live in remembered states that are created here. Those same state objects are handed to
 * send and to BagRow, so changes made there show up in this layout.
 */
package ru.bradatro.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONArray
import org.json.JSONObject

// Compose screen: holds the letter state, loads the bag, and lays out the fields, the payment
// options, the picked item, the send button and the item picker sheet.
@Composable
private fun ColumnScope.MailComposeView(
    initialTo: String,
    onBack: (String) -> Unit,
) {
    // Only this state is keyed on initialTo, so a new initialTo starts a fresh subject holding
    // that value. The other states keep their values across recompositions.
    val subject = remember(initialTo) { mutableStateOf(initialTo) }
    val to = remember { mutableStateOf("") }
    val text = remember { mutableStateOf("") }
    val moneyStrState = remember { mutableStateOf("") }
    // Each field keeps the raw state object next to its delegated var. The var is for reading and
    // writing in this layout, and the object is what send and BagRow receive so they can change
    // the same value.
    var moneyStr by moneyStrState
    val codState = remember { mutableStateOf(false) }
    var cod by codState
    var bag by remember { mutableStateOf(emptyList<JSONObject>()) }
    val pickedState = remember { mutableStateOf<JSONObject?>(null) }
    var picked by pickedState
    val pickedCntState = remember { mutableIntStateOf(1) }
    var pickedCnt by pickedCntState
    val pickOpenState = remember { mutableStateOf(false) }
    var pickOpen by pickOpenState
    // Starts false and is never set in this function, so the send button stays disabled until send
    // changes this state.
    val sendEnabledState = remember { mutableStateOf(false) }
    val sendEnabled by sendEnabledState
    val bannerState = remember { mutableStateOf<String?>(null) }
    var banner by bannerState
    val scope = rememberCoroutineScope()

    // The Unit key makes this run once when the screen enters composition. If the request throws,
    // runCatching swallows the error and bag stays empty, which disables the attach button.
    LaunchedEffect(Unit) {
        runCatching { Net.getJson("/api/m/mail.php?mode=compose") }.onSuccess { j ->
            val arr = j.optJSONArray("bag") ?: JSONArray()
            // mapNotNull drops entries that are not JSON objects. For example, an array of three
            // with one null entry gives a bag of two.
            bag = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
        }
    }

    Box(
        modifier = Modifier
            .weight(1f)
            .fillMaxWidth(),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The banner shows only while bannerState holds a message, and dismissing it clears
            // the state to null.
            banner?.let { m -> WinBanner(m, ok = true, onDismiss = { banner = null }) }

            WinCard {
                MailFields(subject, to, text)
            }

            WinCard {
                WinSectionHeader("Вложение и оплата")
                Spacer(Modifier.height(6.dp))
                Text("Монеты (в золоте, например 1.50)", color = LD.dim, fontSize = 12.sp)
                Spacer(Modifier.height(4.dp))
                // The amount is kept as the typed text, with no parsing here, and the whole string
                // goes to send.
                WinTextField(moneyStr, { moneyStr = it }, "0", keyboard = KeyboardType.Decimal)
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Наложенный платёж", color = LD.text, fontSize = 14.sp, modifier = Modifier.weight(1f))
                    Switch(
                        checked = cod,
                        onCheckedChange = { cod = it },
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = LD.ink,
                            checkedTrackColor = LD.gold,
                        ),
                    )
                }
                Spacer(Modifier.height(8.dp))
                // The value is copied to a local because a delegated var cannot be smart-cast to
                // non-null.
                val pk = picked
                if (pk != null) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        WinIcon(str(pk, "img"), str(pk, "color"), 44.dp, pickedCnt)
                        Spacer(Modifier.width(10.dp))
                        Column(Modifier.weight(1f)) {
                            Text(str(pk, "title"), color = winQColor(str(pk, "color")), fontSize = 13.sp, fontWeight = FontWeight.Bold)
                            // A missing cnt counts as 1. The stepper appears only when more than
                            // one can be sent. For example, cnt 5 lets pickedCnt range from 1 to
                            // 5.
                            val maxCnt = pk.optInt("cnt", 1)
                            if (maxCnt > 1) {
                                Spacer(Modifier.height(4.dp))
                                WinStepper(pickedCnt, 1, maxCnt) { pickedCnt = it }
                            }
                        }
                        // Removing clears only the picked item and leaves pickedCnt as it was.
                        WinOutlined(
                            text = "Убрать",
                            onClick = { picked = null },
                            compact = true,
                            height = 34.dp,
                        )
                    }
                } else {
                    // The label shows how many items the bag holds, and the button is enabled only
                    // when there is at least one.
                    WinOutlined(
                        text = "Прикрепить предмет из рюкзака (${bag.size})",
                        onClick = { pickOpen = true },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = bag.isNotEmpty(),
                    )
                }
            }

            GoldButton(
                text = "Отправить письмо",
                onClick = {
                    send(scope, sendEnabledState, subject, bannerState, to, text, moneyStrState, codState, pickedState, pickedCntState, onBack)
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = sendEnabled,
            )
        }

        // Because this is the Box's last child, the sheet is drawn over the scrolling form while
        // it is open.
        WinSheet(open = pickOpen, onClose = { pickOpen = false }) {
            Text(
                "Выберите предмет",
                color = WinTheme.goldTitle,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Serif,
            )
            Spacer(Modifier.height(10.dp))
            LazyColumn(
                modifier = Modifier.heightIn(max = 360.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Lazy list keys must be unique among the items. Any item without an id gets key 0
                // from optInt.
                items(bag, key = { it.optInt("id") }) { item ->
                    BagRow(item, pickedState, pickedCntState, pickOpenState)
                }
            }
        }
    }
}
