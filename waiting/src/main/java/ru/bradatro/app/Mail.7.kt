/*
 * Provides an outlined toggle button for the mail screen, plus one-line setters that write into
 * Compose state holders. MailOutlined tracks which of its four arguments changed, skips the call
 * when none did, and otherwise forwards them to WinOutlined_au3_HiA. When the restart group ends
 * it registers itself to be re-invoked with the same arguments. The setters replace a state's
 * value, so each call triggers recomposition of whatever reads that state.
 */
package ru.bradatro.app

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * Always passes a fixed 44.dp size and two false flags, and uses checked as the enabled argument.
 * If checked is defaulted (bit 4 of changedFlags), enabled becomes false.
 */
private fun MailOutlined(
    label: String,
    modifier: Modifier,
    checked: Boolean,
    onClick: () -> Unit,
    composer: Composer,
    changed: Int,
    changedFlags: Int
) {
    // Compose change-tracking bits for each parameter; bits in changedFlags mark defaulted ones.
    var bits = changed
    val group = composer.startRestartGroup(1672394718)
    if ((changedFlags and 1) != 0) {
        bits = bits or 6
    } else if ((changed and 6) == 0) {
        bits = bits or if (group.changed(label)) 4 else 2
    }
    if ((changedFlags and 2) != 0) {
        bits = bits or 48
    } else if ((changed and 48) == 0) {
        bits = bits or if (group.changed(modifier)) 32 else 16
    }
    val checkedDefault = changedFlags and 4
    if (checkedDefault != 0) {
        bits = bits or 384
    } else if ((changed and 384) == 0) {
        bits = bits or if (group.changed(checked)) 256 else 128
    }
    if ((changedFlags and 8) != 0) {
        bits = bits or 3072
    } else if ((changed and 3072) == 0) {
        bits = bits or if (group.changedInstance(onClick)) 2048 else 1024
    }
    var enabled = checked
    // 1170 is 2+16+128+1024, the "unchanged" bit of each of the four slots, and masking with 1171
    // also requires the force bit 1 to be clear. Only then, and only while the composer is
    // skipping, is the body skipped.
    if ((bits and 1171) == 1170 && group.skipping) {
        group.skipToGroupEnd()
    } else {
        if (checkedDefault != 0) {
            enabled = false
        }
        if (isTraceInProgress()) {
            traceEventStart(1672394718, bits, -1, "ru.bradatro.app.MailOutlined (Mail.kt:524)")
        }
        val size = 44.dp
        // Reorders the slots for the callee. For example, the modifier bits 48 become 384 after
        // the shift, and onClick's 3072 shifted right by 6 becomes 48.
        val shifted = bits shl 3
        WinOutlined_au3_HiA(
            label, onClick, modifier, enabled, false, false, size, group,
            bits and 14 or 1572864 or (bits shr 6 and 112) or (shifted and 896) or (shifted and 7168),
            48
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
    val scope = group.endRestartGroup()
    if (scope != null) {
        val enabledNow = enabled
        // Passing changed or 1 forces a full rerun on restart instead of a skip.
        scope.updateScope { nextComposer, _ ->
            MailOutlined(
                label, modifier, enabledNow, onClick, nextComposer,
                updateChangedFlags(changed or 1), changedFlags
            )
        }
    }
}

/**
 * Each setter overwrites the whole value. Lists and JSON objects are stored by reference, not
 * merged.
 */
private fun mailScreenSetBox(state: MutableState<MBox>, box: MBox) {
    state.value = box
}

internal fun mailScreenSetIndex(state: MutableState<Int?>, integer: Int?) {
    state.value = integer
}

internal fun mailScreenSetQuery(state: MutableState<String>, s: String) {
    state.value = s
}

private fun mailScreenSetTitle(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun mailScreenSetCount(state: MutableIntState, i: Int) {
    state.intValue = i
}

internal fun mailComposeSetText1(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun mailComposeSetText2(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun mailComposeSetText3(state: MutableState<String>, s: String) {
    state.value = s
}

private fun mailComposeSetText4(state: MutableState<String>, s: String) {
    state.value = s
}

private fun mailComposeSetLetters(state: MutableState<List<JSONObject>>, list: List<JSONObject>) {
    state.value = list
}

internal fun mailComposeSetJson(state: MutableState<JSONObject>, `object`: JSONObject) {
    state.value = `object`
}

internal fun mailComposeSetInt(state: MutableIntState, i: Int) {
    state.intValue = i
}

private fun mailComposeSetText5(state: MutableState<String>, s: String) {
    state.value = s
}
