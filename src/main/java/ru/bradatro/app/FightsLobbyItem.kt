/*
 * Places the player's current lobby inside a gold-accented card and forwards every argument
 * unchanged to FightsContent. The caller owns the MutableState parameters (tab, arenaConfirm,
 * busy, err, notice and data), so anything the content writes into them is seen by the surrounding
 * screen. The content can launch work in scope, the caller's coroutine scope.
 */
package ru.bradatro.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlin.Pair
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray
import org.json.JSONObject

/**
 * Компонент для отображения текущего лобби игрока
 */
@Composable
internal fun FightsLobbyItem(
    members: JSONArray,
    starting: Boolean,
    stack: WinStack,
    slots: Int,
    filled: Int,
    inFight: Boolean,
    fmt: String,
    roomId: Int,
    myLobby: JSONObject,
    scope: CoroutineScope,
    tab: MutableState<String>,
    arenaConfirm: MutableState<Pair<String, Map<String, String>>?>,
    busy: MutableState<Boolean>,
    err: MutableState<String>,
    notice: MutableState<String>,
    data: MutableState<JSONObject?>,
    onClose: () -> Unit,
    game: GameWeb,
) {
    WinCard(borderColor = LD.gold) {
        // Every argument goes through by name, so adding a lobby input means changing both
        // signatures.
        with(FightsContent(
            members = members,
            starting = starting,
            stack = stack,
            slots = slots,
            filled = filled,
            inFight = inFight,
            fmt = fmt,
            roomId = roomId,
            myLobby = myLobby,
            scope = scope,
            tab = tab,
            arenaConfirm = arenaConfirm,
            busy = busy,
            err = err,
            notice = notice,
            data = data,
            onClose = onClose,
            game = game,
        )) { Content() }
    }
}
