/*
 * Packs the login call into a no-argument function object, capturing scope, form states,
 * preferences and callback once.
 */
package ru.bradatro.app

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class DoLoginAction(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val email: MutableState<String>,
    private val pass: MutableState<String>,
    private val err: MutableState<String?>,
    private val prefs: SharedPreferences,
    private val onLogged: () -> Unit,
    private val rememberMe: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // States are captured as MutableState references, so doLogin sees the field values current
        // at each invocation, not at construction.
        doLogin(scope, busy, email, pass, err, prefs, onLogged, rememberMe)
    }
}
