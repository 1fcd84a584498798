/*
 * Holds thin accessors over Compose state for the mail screen, a runner that allows one game call
 * at a time, and two back handlers. MailScreenact sets busy before the call and clears it in the
 * callback, so later calls are dropped until the first returns.
 */
package ru.bradatro.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// Readers and writers for the mail screen's remembered state.
private fun getMailBox(state: MutableState<MBox>): MBox = state.value

private fun isDialogOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setDialogOpen(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun getOpenLetter(state: MutableState<Int?>): Int? = state.value

private fun isMenuOpen(state: MutableState<Boolean>): Boolean = state.value

internal fun setMenuOpen(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun getInputText(state: MutableState<String?>): String? = state.value

internal fun isBusy(state: MutableState<Boolean>): Boolean = state.value

private fun setBusy(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun getRespMsg(state: MutableState<String?>): String? = state.value

internal fun getReloadTick(state: MutableIntState): Int = state.value

// Runs one game call at a time (ignored while busy). The call's error is shown in respMsg;
// on success errorPrefix is shown instead and onClear runs. The reload counter is bumped either way.
internal fun MailScreenact(
    web: GameWeb, busy: MutableState<Boolean>, respMsg: MutableState<String?>, reload: MutableIntState, call: String,
    errorPrefix: String? = null, onClear: () -> Unit = {},
) {
    // A call made while busy is dropped, not queued.
    if (busy.value) return
    busy.value = true
    // Clears the last message so it is not shown while the call is pending.
    respMsg.value = null
    web.gameCall(call) { error ->
        busy.value = false
        // With no error, errorPrefix is shown, and the default null leaves the message empty.
        respMsg.value = error ?: errorPrefix
        if (error == null) onClear()
        // Re-read the letters after every call.
        reload.value += 1
    }
}

// Back press: close the menu first, then the open letter, then leave the screen.
private fun onMailBack(inDrawer: Boolean, onBack: () -> Unit, onTop: () -> Unit, menuOpen: MutableState<Boolean>, openLetter: MutableState<Int?>) {
    // Each press undoes one step: with the menu open and letter 3 open, the first press closes the
    // menu, the second clears the letter and the third exits.
    if (menuOpen.value) menuOpen.value = false
    else if (openLetter.value != null) openLetter.value = null
    else if (inDrawer) onBack() else onTop()
}

/**
 * Unwinds in the same order as onMailBack, but always exits through onTop.
 */
private fun onMailTopBack(onTop: () -> Unit, menuOpen: MutableState<Boolean>, openLetter: MutableState<Int?>) {
    if (menuOpen.value) menuOpen.value = false
    else if (openLetter.value != null) openLetter.value = null
    else onTop()
}
