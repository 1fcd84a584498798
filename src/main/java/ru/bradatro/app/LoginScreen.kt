/*
 * Draws the sign-in form and runs sign-in. It keeps the e-mail, the remember-me flag and, through
 * Secret, the password in the private preferences file "ld". Every field is a remembered
 * MutableState, and the composable passes those same state objects to doLogin. doLogin reads them,
 * switches busy and err, and on success writes preferences back before calling onLogged. A
 * start-up effect may call doLogin once without a tap, unless Secret.manualOut was set.
 */
package ru.bradatro.app

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

@Composable
fun LoginScreen(onLogged: () -> Unit) {
    val ctx = LocalContext.current
    // remember keeps one SharedPreferences object across recompositions instead of looking it up
    // on every frame.
    val prefs = remember { ctx.getSharedPreferences("ld", Context.MODE_PRIVATE) }
    // getString may return null by its signature, so the elvis makes the field state an empty
    // string rather than null.
    val email = remember { mutableStateOf(prefs.getString("email", "") ?: "") }
    // The default of true means a first launch, with nothing stored yet, starts with the box
    // checked.
    val rememberMe = remember { mutableStateOf(prefs.getBoolean("remember", true)) }
    // The stored password is loaded only if remember-me was on at start-up; toggling the box later
    // never reloads it.
    val pass = remember { mutableStateOf(if (rememberMe.value) Secret.load(prefs) else "") }
    val showPass = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf<String?>(null) }
    val appeared = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val uri = LocalUriHandler.current

    // Setting appeared after the first composition is what starts the 900 ms tween from 0 to 1;
    // starting the state at true would skip the entrance animation.
    LaunchedEffect(Unit) { appeared.value = true }
    val enter by animateFloatAsState(
        if (appeared.value) 1f else 0f,
        animationSpec = tween(900), label = "enter",
    )

    // Автовход по сохранённым данным, если пользователь не вышел вручную.
    LaunchedEffect(Unit) {
        // The flag is read and then reset before any other check, so a manual sign-out blocks
        // exactly one automatic sign-in and the next launch may sign in again.
        val manual = Secret.manualOut
        Secret.manualOut = false
        // Automatic sign-in needs remember-me on and both fields non-blank; doLogin repeats the
        // blank check for the button path.
        if (!manual && rememberMe.value && email.value.isNotBlank() && pass.value.isNotBlank())
            doLogin(scope, busy, email, pass, err, prefs, onLogged, rememberMe)
    }

    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = LD.text, unfocusedTextColor = LD.text,
        focusedContainerColor = LD.panelSolid.copy(alpha = 0.92f),
        unfocusedContainerColor = LD.panelSolid.copy(alpha = 0.82f),
        cursorColor = LD.gold,
        focusedBorderColor = LD.gold, unfocusedBorderColor = LD.ice.copy(alpha = 0.45f),
        focusedLabelColor = LD.goldHi, unfocusedLabelColor = LD.dim,
    )

    LDBackdrop(Modifier.fillMaxSize()) {
        // Контейнер с зажатой шириной.
        Box(
            Modifier.fillMaxSize().systemBarsPadding().imePadding(),
            contentAlignment = Alignment.Center,
        ) {
            // widthIn then fillMaxWidth fills narrow screens but caps the form at 440 dp on wide
            // ones; graphicsLayer comes before verticalScroll, so the animation moves the whole
            // scrolling viewport.
            Column(
                Modifier
                    .widthIn(max = 440.dp)
                    .fillMaxWidth()
                    .padding(horizontal = 18.dp, vertical = 12.dp)
                    .graphicsLayer {
                        alpha = enter
                        // At enter 0 the column is transparent, 36 px lower and
                        // scaled 0.96; at 0.5 it is 18 px lower at 0.98; at 1 it sits in place at
                        // full size.
                        translationY = (1f - enter) * 36f
                        scaleX = 0.96f + enter * 0.04f
                        scaleY = 0.96f + enter * 0.04f
                    }
                    .verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Spacer(Modifier.height(8.dp))
                LDLogo(Modifier.fillMaxWidth())
                Text(
                    "ТЕСТОВЫЙ СЕРВЕР",
                    color = LD.ember, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Serif,
                )
                Spacer(Modifier.height(16.dp))
                LDPanel(Modifier.fillMaxWidth()) { Column {
                    OutlinedTextField(email.value, { email.value = it },
                        label = { Text("E-mail") }, singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                        colors = fieldColors, modifier = Modifier.fillMaxWidth())
                    Spacer(Modifier.height(10.dp))
                    // The visual transformation only masks what is drawn; pass.value always holds
                    // the plain text that doLogin sends and saves.
                    OutlinedTextField(pass.value, { pass.value = it },
                        label = { Text("Пароль") }, singleLine = true,
                        visualTransformation = if (showPass.value) VisualTransformation.None
                        else PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        trailingIcon = {
                            TextButton(onClick = { showPass.value = !showPass.value }) {
                                Text(if (showPass.value) "скрыть" else "показать", color = LD.dim)
                            }
                        },
                        colors = fieldColors, modifier = Modifier.fillMaxWidth())
                    Spacer(Modifier.height(6.dp))
                    // The whole row toggles the flag, so tapping the label works too, while the
                    // checkbox's own callback sets the value it is given.
                    Row(
                        Modifier.fillMaxWidth().clickable { rememberMe.value = !rememberMe.value }
                            .padding(vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Checkbox(rememberMe.value, { rememberMe.value = it },
                            colors = CheckboxDefaults.colors(checkedColor = LD.gold))
                        Text("Запомнить меня", color = LD.ice, fontSize = 13.sp)
                    }
                    // The message stays until the next attempt, because doLogin clears err only
                    // when a request starts.
                    if (err.value != null) {
                        Text(err.value!!, color = LD.ember, fontSize = 12.sp)
                        Spacer(Modifier.height(8.dp))
                    }
                    // The button is disabled while busy, and doLogin checks busy as well, so a tap
                    // during an automatic sign-in cannot start a second request.
                    LDButton(onClick = { doLogin(scope, busy, email, pass, err, prefs, onLogged, rememberMe) },
                        enabled = !busy.value, modifier = Modifier.fillMaxWidth()) {
                        // The spinner replaces the label for as long as busy is true.
                        if (busy.value) CircularProgressIndicator(
                            Modifier.height(18.dp), color = LD.bg, strokeWidth = 2.dp)
                        else Text("ВОЙТИ В ЛЕГИОН")
                    }
                } }
                Spacer(Modifier.height(16.dp))
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Both links open outside the app through the URI handler, on paths built from
                    // Net.base.
                    TextButton(
                        { uri.openUri(Net.base + "/send_password.php") },
                        Modifier.weight(1f).heightIn(min = 48.dp),
                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 12.dp),
                    ) { Text("Забыли пароль?", color = LD.dim, fontSize = 13.sp) }
                    TextButton(
                        { uri.openUri(Net.base + "/register.php") },
                        Modifier.weight(1f).heightIn(min = 48.dp),
                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 12.dp),
                    ) { Text("Регистрация", color = LD.gold, fontSize = 13.sp, fontWeight = FontWeight.Bold) }
                }
                Spacer(Modifier.height(8.dp))
                Text("BradaTro · 1.1.9-test", color = LD.dim.copy(alpha = 0.7f), fontSize = 11.sp)
            }
        }
    }
}

/**
 * Runs one sign-in attempt. It writes its progress and outcome into the caller's state objects and
 * persists credentials only on success.
 */
internal fun doLogin(
    scope: kotlinx.coroutines.CoroutineScope,
    busy: MutableState<Boolean>, email: MutableState<String>, pass: MutableState<String>,
    err: MutableState<String?>, prefs: SharedPreferences, onLogged: () -> Unit,
    rememberMe: MutableState<Boolean>,
) {
    // Returns silently for blank fields or a request already in flight; no error text is shown in
    // that case.
    if (busy.value || email.value.isBlank() || pass.value.isBlank()) return
    // busy is set synchronously before launching, so a second call in the same frame hits the
    // guard above.
    busy.value = true; err.value = null
    // The fields stay editable while the request runs, so what is sent is what gets saved.
    val mail = email.value.trim(); val pw = pass.value
    scope.launch {
        // A null result counts as success and a string as the error to display. Any exception
        // becomes a fixed no-connection message, so the coroutine itself does not fail on network
        // errors.
        val e = runCatching { Api.login(mail, pw) }
            .getOrElse { "Нет связи с сервером" }
        // busy is cleared before branching, so both outcomes re-enable the button.
        busy.value = false
        if (e == null) {
            // The e-mail is stored trimmed, and the remember flag is saved only here, so
            // unchecking the box without a successful sign-in is not persisted.
            prefs.edit().putString("email", mail)
                .putBoolean("remember", rememberMe.value).apply()
            // The password is saved or removed to match the checkbox at the moment of success,
            // which keeps the start-up load consistent with the stored flag.
            if (rememberMe.value) Secret.save(prefs, pw) else Secret.clear(prefs)
            // onLogged runs after the preference edits are queued with apply.
            onLogged()
        } else err.value = e
    }
}
