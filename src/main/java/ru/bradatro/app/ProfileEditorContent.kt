/*
 * Builds the profile editing form in a column: three labelled text fields bound to the name, city
 * and about states, then a full-width save button. Typing writes straight into those shared
 * states. Saving hands their current values, tagged with the save_profile action, to heroScreenPost
 * along with the scope and the busy, error, notice, mode and data holders. busy's current value is
 * also passed to the button.
 */
package ru.bradatro.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

private class ProfileEditorContent(
    private val scope: CoroutineScope,
    private val mode: MutableState<String>,
    private val pName: MutableState<String>,
    private val pCity: MutableState<String>,
    private val pAbout: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val err: MutableState<String?>,
    private val notice: MutableState<String?>,
    private val data: MutableState<JSONObject?>
) {
    @Composable
    operator fun ColumnScope.invoke() {
        WinSectionHeader("Редактирование анкеты")
        Spacer(Modifier.height(6.dp))
        Text("Реальное имя", color = LD.dim, fontSize = 12.sp)
        Spacer(Modifier.height(4.dp))
        WinTextField(pName.value, { pName.value = it }, "Ваше имя")
        Spacer(Modifier.height(10.dp))
        Text("Город", color = LD.dim, fontSize = 12.sp)
        Spacer(Modifier.height(4.dp))
        WinTextField(pCity.value, { pCity.value = it }, "Ваш город")
        Spacer(Modifier.height(10.dp))
        Text("О себе", color = LD.dim, fontSize = 12.sp)
        Spacer(Modifier.height(4.dp))
        // This is the only field with singleLine off, and it is given maxLines 4.
        WinTextField(pAbout.value, { pAbout.value = it }, "Расскажите о себе…", singleLine = false, maxLines = 4)
        Spacer(Modifier.height(14.dp))
        // The lambda is kept across recompositions while scope and mode stay the same. It still
        // sends the latest text because it reads the pName, pCity and pAbout values when it is
        // called, not when it is created.
        val save = remember(scope, mode) {
            {
                heroScreenPost(scope, busy, err, notice, mode, data, mapOf("action" to "save_profile", "name" to pName.value, "city" to pCity.value, "about" to pAbout.value))
            }
        }
        GoldButton("Сохранить анкету", save, Modifier.fillMaxWidth(), busy.value)
    }
}
