/*
 * Draws a login form whose field values, password visibility, busy flag, error text and
 * remember-me flag are all MutableState objects owned by the caller, so edits made here are
 * visible to whoever built the panel. Each recomposition of invoke reads those states and writes
 * typed text or checkbox changes straight back into them. The login is started from two places,
 * the keyboard Go action on the password field and the button, and both pass the same arguments to
 * doLogin. Unchecking remember-me calls Secret.clear with the shared preferences right away.
 */
package ru.bradatro.app

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

/** Login form panel (email, password, remember-me, "Войти в мир" button). */
class LoginFormPanel(
    private val fieldColors: TextFieldColors,
    private val scope: CoroutineScope,
    private val prefs: SharedPreferences,
    private val onLogged: () -> Unit,
    private val emailState: MutableState<String>,
    private val passState: MutableState<String>,
    private val showPassState: MutableState<Boolean>,
    private val busyState: MutableState<Boolean>,
    private val errState: MutableState<String?>,
    private val rememberMeState: MutableState<Boolean>,
) {
    /**
     * Meant to be called from a composable; a change to any of the passed states triggers
     * recomposition here.
     */
    @Composable
    operator fun invoke(panelScope: BoxScope) {
        // Property delegation means assigning email or pass writes into the caller's state, not
        // into a local copy.
        var email by emailState
        var pass by passState
        // showPass, busy and err are only read here; PasswordVisibilityToggle is handed showPassState
        // itself so it can change visibility.
        val showPass by showPassState
        val busy by busyState
        val err by errState
        var rememberMe by rememberMeState

        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text("Вход в игру", color = LD.goldHi, fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Serif)
            Spacer(Modifier.height(14.dp))
            // Email field; ImeAction.Next makes the keyboard offer moving on rather than
            // submitting.
            OutlinedTextField(
                value = email,
                onValueChange = { email = it },
                modifier = Modifier.fillMaxWidth(),
                label = {},
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next),
                singleLine = true, shape = RoundedCornerShape(12.dp), colors = fieldColors
            )
            Spacer(Modifier.height(12.dp))
            // Text is masked with PasswordVisualTransformation unless showPass is true, and the Go
            // key runs the same doLogin call as the button below.
            OutlinedTextField(
                value = pass,
                onValueChange = { pass = it },
                modifier = Modifier.fillMaxWidth(),
                label = {},
                trailingIcon = { PasswordVisibilityToggle(showPassState) },
                visualTransformation = if (showPass) VisualTransformation.None else PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Go),
                keyboardActions = KeyboardActions(onGo = { doLogin(scope, busyState, emailState, passState, errState, prefs, onLogged, rememberMeState) }),
                singleLine = true, shape = RoundedCornerShape(12.dp), colors = fieldColors
            )
            Row(Modifier.fillMaxWidth().padding(top = 6.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // Only unchecking has a side effect: it calls Secret.clear(prefs) at once, while
                // checking just sets the flag for doLogin to read later.
                Checkbox(
                    checked = rememberMe,
                    onCheckedChange = { rememberMe = it; if (!it) Secret.clear(prefs) },
                    colors = CheckboxDefaults.colors(checkedColor = LD.gold, uncheckedColor = LD.dim, checkmarkColor = LD.ink)
                )
                Text("Запомнить меня", color = LD.text, fontSize = 15.sp)
            }
            // The error line and its spacer appear only while errState holds a non-null message.
            if (err != null) {
                Spacer(Modifier.height(6.dp))
                Text(err ?: "", color = MaterialTheme.colorScheme.error, fontSize = 14.sp)
            }
            Spacer(Modifier.height(14.dp))
            // The busy flag is handed to GoldButton along with the same doLogin call used by the
            // Go key.
            GoldButton("Войти в мир", { doLogin(scope, busyState, emailState, passState, errState, prefs, onLogged, rememberMeState) }, Modifier.fillMaxWidth(), busy)
        }
    }
}
