/*
 * Renders one lazy-list card for a dungeon group-finder queue entry in one of three states: entry
 * ready to confirm, queue penalty active, or plain waiting. The constructor captures the queue
 * JSON, the confirm flag, a coroutine scope and shared UI state holders. The invoke composable is
 * called from a lazy-list item and reads those values directly. Every button passes the same
 * holders to fightsScreenDoAct, and the buttons differ only in the "action" value they send.
 */
package ru.bradatro.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

class FightsDungeonQueueItem(
    private val needsConfirm: Boolean,
    private val q: JSONObject,
    private val scope: CoroutineScope,
    private val tabState: MutableState<String>,
    private val onClose: () -> Unit,
    private val game: GameWeb,
    private val busyState: MutableState<Boolean>,
    private val errState: MutableState<String>,
    private val noticeState: MutableState<String>,
    private val dataState: MutableState<JSONObject?>,
) {
    /**
     * with(item) makes LazyItemScope the receiver for the card body, while Modifier.weight comes
     * from the inner Row's scope.
     */
    @Composable
    operator fun invoke(item: LazyItemScope) = with(item) {
                                            // Dungeon queue card: border shows confirm / penalty / waiting state
                                            WinCard(
                                                borderColor = if (needsConfirm) WinTheme.okGreen else if (q.optBoolean("locked")) WinTheme.danger else LD.gold
                                            ) {
                                                // needsConfirm is checked before "locked", so a
                                                // ready entry shows the confirm text even when
                                                // locked is true. The border color follows the same
                                                // order.
                                                val msg = if (needsConfirm) "Подземелье готово! Подтвердите вход." else if (q.optBoolean("locked")) "Действует штраф очереди подземелий" else "Вы в очереди поиска группы в подземелье"
                                                Text(msg, color = WinTheme.goldLight, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                                                Spacer(Modifier.height(8.dp))
                                                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                                                    // Each button takes weight(1f), so two buttons split
                                                    // the row evenly and a single button fills it.
                                                    if (needsConfirm) GoldButton("Войти", { fightsScreenDoAct(scope, busyState, errState, noticeState, tabState, dataState, onClose, game, mapOf("action" to "confirm")) }, Modifier.weight(1f), ok = true)
                                                    // Unlike the message, the buttons read locked
                                                    // separately from needsConfirm, so a ready and
                                                    // locked entry shows both Войти and Снять штраф.
                                                    if (q.optBoolean("locked")) {
                                                        WinOutlined("Снять штраф", { fightsScreenDoAct(scope, busyState, errState, noticeState, tabState, dataState, onClose, game, mapOf("action" to "remove_ban")) }, Modifier.weight(1f), true)
                                                    } else {
                                                        // If "locked" is missing, optBoolean returns false,
                                                        // so the entry counts as unpenalized and offers
                                                        // leaving the queue.
                                                        WinOutlined("Выйти из очереди", { fightsScreenDoAct(scope, busyState, errState, noticeState, tabState, dataState, onClose, game, mapOf("action" to "leave")) }, Modifier.weight(1f), true)
                                                    }
                                                }
                                            }
    }
}
