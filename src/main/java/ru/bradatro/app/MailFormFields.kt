/*
 * Draws three labelled text inputs in a column, each bound two ways to a MutableState that the
 * caller owns and passes in, so typing writes straight back into the caller's state and each
 * recomposition shows the latest value. Each label sits 4 dp above its field, and each group is 10
 * dp from the next. The class takes the place of a column-scoped lambda: Kotlin turns the
 * ColumnScope receiver into invoke's first parameter, and the code itself never uses it.
 */
package ru.bradatro.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Recipient, subject and message inputs of the mail compose card.
internal class MailFormFields(
    private val nick: MutableState<String>,
    private val subject: MutableState<String>,
    private val text: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Text("Кому (ник игрока)", color = LD.dim, fontSize = 12.sp)
        Spacer(Modifier.height(4.dp))
        WinTextField(nick.value, { nick.value = it }, "Введите ник…")
        Spacer(Modifier.height(10.dp))

        Text("Тема письма", color = LD.dim, fontSize = 12.sp)
        Spacer(Modifier.height(4.dp))
        WinTextField(subject.value, { subject.value = it }, "Без темы")
        Spacer(Modifier.height(10.dp))

        Text("Сообщение", color = LD.dim, fontSize = 12.sp)
        Spacer(Modifier.height(4.dp))
        // Only the message field is multi-line, with singleLine = false and maxLines = 4; the nick and
        // subject fields keep the default.
        WinTextField(text.value, { text.value = it }, "Текст письма…", singleLine = false, maxLines = 4)
    }
}
