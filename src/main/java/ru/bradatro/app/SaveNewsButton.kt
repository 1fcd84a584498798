/*
 * Renders a "save" text button that closes news editing and sends the current draft to postClan
 * with the save_news action. It shares the busy, error, notice and data state holders with the
 * rest of the clan screen.
 */
package ru.bradatro.app

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontFamily
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/// Кнопка сохранения новостей клана.
class SaveNewsButton(
    private val scope: CoroutineScope,
    private val err: MutableState<String?>,
    private val clan: Win.Clan,
    private val data: MutableState<JSONObject?>,
    private val editNews: MutableState<Boolean>,
    private val newsDraft: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val notice: MutableState<String?>,
) {
    @Composable
    fun Content() {
        // Editing is switched off before the request is sent, so the editor closes whatever the
        // result. The draft is read at click time, so later edits to newsDraft do not change what
        // is sent.
        TextButton(onClick = {
            editNews.value = false
            postClan(
                scope, busy, err, notice, clan, data,
                mapOf("action" to "save_news", "news" to newsDraft.value),
            )
        }) { Text("Сохранить", fontFamily = FontFamily.Serif) }
    }
}
