/*
 * Backs the mail screen with thin accessors over Compose state holders, a letter list, and a send
 * action. The recipient nick, subject, text, money, cash-on-delivery flag, picked JSON item and
 * its count live in separate MutableState or MutableIntState holders. sendMail reads them through
 * the accessors, posts a form from a coroutine and reports the outcome. It uses the busy and error
 * holders to block repeat sends and to show messages.
 */
package ru.bradatro.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Each accessor reads or writes the holder's value as is, with no checks, so callers do any
 * trimming or parsing.
 */
fun setNick(s: MutableState<String>, v: String) {
    s.value = v
}

fun getNick(s: MutableState<String>): String =
    s.value

fun getSubject(s: MutableState<String>): String =
    s.value

fun setSubject(s: MutableState<String>, v: String) {
    s.value = v
}

fun setText(s: MutableState<String>, v: String) {
    s.value = v
}

fun getText(s: MutableState<String>): String =
    s.value

fun setMoney(s: MutableState<String>, v: String) {
    s.value = v
}

fun getMoney(s: MutableState<String>): String =
    s.value

fun getCod(s: MutableState<Boolean>): Boolean =
    s.value

fun setCod(s: MutableState<Boolean>, v: Boolean) {
    s.value = v
}

fun getJsonList(s: MutableState<List<JSONObject>>): List<JSONObject> =
    s.value

fun setJsonObject(s: MutableState<JSONObject?>, v: JSONObject) {
    s.value = v
}

fun getPicked(s: MutableState<JSONObject?>): JSONObject? =
    s.value

/**
 * Uses intValue, the unboxed accessor of MutableIntState.
 */
fun setPickedCount(i: MutableIntState, v: Int) {
    i.intValue = v
}

fun getPickedCount(i: MutableIntState): Int =
    i.intValue

fun getChecked(s: MutableState<Boolean>): Boolean =
    s.value

fun setChecked(s: MutableState<Boolean>, v: Boolean) {
    s.value = v
}

/**
 * Private to this file, where sendMail uses them to guard against repeat sends and to show
 * messages.
 */
private fun getBusy(s: MutableState<Boolean>): Boolean =
    s.value

private fun setBusy(s: MutableState<Boolean>, v: Boolean) {
    s.value = v
}

private fun getError(s: MutableState<String?>): String? =
    s.value

private fun setError(s: MutableState<String?>, v: String?) {
    s.value = v
}

@Composable
private fun LetterList(box: MBox, onClick: (MLetter) -> Unit) {
    // With no letters, a centered placeholder is shown and the early return keeps the LazyColumn
    // out of composition.
    if (box.letters.isEmpty()) {
        Column(
            Modifier.fillMaxSize().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center,
        ) {
            Text("✉", color = LD.gold.copy(alpha = 0.5f), fontSize = 56.sp)
            Text("Писем нет", color = LD.text, fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Serif)
            Text("Здесь появятся письма игроков, посылки и системные сообщения", color = LD.dim, fontSize = 13.sp,
                modifier = Modifier.padding(top = 4.dp))
        }
        return
    }
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Rows are keyed by letter id, so each row keeps its state when the list changes;
        // LazyColumn rejects duplicate keys, so ids must be unique.
        items(box.letters, key = { it.id }) { item -> LetterItem(item, onClick) }
    }
}

private fun sendMail(
    scope: CoroutineScope, busy: MutableState<Boolean>,
    nick: MutableState<String>, err: MutableState<String?>, subject: MutableState<String>, text: MutableState<String>, money: MutableState<String>, cod: MutableState<Boolean>,
    picked: MutableState<JSONObject?>, pickedCount: MutableIntState,
    onSent: (String) -> Unit,
) {
    // A send that starts while busy is ignored.
    if (getBusy(busy)) return
    val n = getNick(nick).trim()
    // A blank or whitespace-only nick sets an error and never launches a request.
    if (n.isEmpty()) { setError(err, "Укажите ник получателя"); return }
    scope.launch {
        // Clears any earlier error before the new attempt.
        setBusy(busy, true); setError(err, null)
        // Money swaps commas for dots before parsing: "12,5" is sent as "12.5" and "10" as "10.0",
        // while empty or unparsable input is sent as "0".
        val p = mutableMapOf(
            "action" to "send", "nick" to n,
            "subject" to getSubject(subject).trim(), "text" to getText(text).trim(),
            "money" to (getMoney(money).replace(',', '.').toDoubleOrNull()?.toString() ?: "0"),
            "cod" to if (getCod(cod)) "1" else "0",
        )
        // The artifact fields are added only when an item is picked: its id, or 0 when the field
        // is absent, plus the picked count as n.
        getPicked(picked)?.let { art -> p["artifact_id"] = art.optInt("id").toString(); p["n"] = getPickedCount(pickedCount).toString() }
        // runCatching covers both the request and the JSON parsing of the body, so network errors
        // and malformed replies both end in onFailure. Success needs an "ok" flag that is true.
        runCatching { JSONObject(Net.postForm("/api/m/mail.php", p).second) }
            .onSuccess { j ->
                if (j.optBoolean("ok")) onSent(jsonMsg(j) ?: "Письмо отправлено!")
                else setError(err, jsonErr(j) ?: "Не удалось отправить письмо")
            }
            .onFailure { setError(err, it.message ?: "Ошибка сети") }
        // Busy is cleared after success, server error and failure alike, because runCatching has
        // already caught any exception.
        setBusy(busy, false)
    }
}
