/*
 * Returns the content lambda for the mail screen's AnimatedContent, keyed by the open letter id. A
 * null id, or an id no longer in box.letters, shows the list. Otherwise it shows that letter with
 * its server actions. These actions share busy, note and tick with the caller. The pane switches
 * views only by writing the caller's openId, compose and composeTo.
 */
package ru.bradatro.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// Содержимое AnimatedContent почтового экрана: без открытого письма — список писем,
// иначе — само письмо с действиями над ним
internal fun mailLetterPane(
    box: MBox,
    game: GameWeb,
    onUser: (String) -> Unit,
    onArtifact: (Int, Int) -> Unit,
    onLink: (String) -> Unit,
    composeTo: MutableState<String>,
    compose: MutableState<Boolean>,
    openId: MutableState<Int?>,
    tick: MutableIntState,
    busy: MutableState<Boolean>,
    note: MutableState<String?>,
): @Composable AnimatedContentScope.(Int?) -> Unit = { id ->
    val l = id?.let { i -> box.letters.firstOrNull { it.id == i } }
    if (l == null) {
        // This is remembered per game, so the list gets a stable callback; it captures the state
        // holders rather than their values, so later writes still land.
        val onOpen: (MLetter) -> Unit = remember(game) {
            { it: MLetter ->
                openId.value = it.id
                // непрочитанное письмо открываем и на сервере, чтобы снять отметку
                if (it.unread) {
                    game.gameCall("/area_post.php?mode=inbox&message_id=" + it.id) {
                        // Bumping tick tells the caller the box changed; openId is already set, so
                        // the letter shows without waiting.
                        tick.intValue = tick.intValue + 1
                    }
                }
            }
        }
        LetterList(box, onOpen)
    } else {
        // Read once here, so LetterView gets a plain snapshot while this composition still
        // observes busy.
        val busyNow = busy.value
        val pick: (Boolean) -> Unit = remember(game, l) {
            { del: Boolean ->
                val u = "/area_post.php?mode=inbox&action=" + (if (del) "pick_delete" else "pick") + "&message_id=" + l.id
                // Only the pick_delete variant clears openId in the trailing block, returning to
                // the list.
                game.act(busy, note, tick, u, "Ценности получены") { if (del) openId.value = null }
            }
        }
        val payment: () -> Unit = remember(game, l) {
            { game.act(busy, note, tick, "/area_post.php?mode=inbox&action=payment&message_id=" + l.id, "Посылка оплачена") }
        }
        val retract: () -> Unit = remember(game, l) {
            { game.act(busy, note, tick, "/area_post.php?mode=inbox&action=retract&message_id=" + l.id, "Посылка возвращена отправителю") { openId.value = null } }
        }
        val delete: () -> Unit = remember(game, l) {
            { game.act(busy, note, tick, "/area_post.php?mode=inbox&action=delete&message_id=" + l.id, "Письмо удалено") { openId.value = null } }
        }
        // This is keyed on l because the reply goes to l.from; it only fills the addressee and
        // opens composing.
        val reply: () -> Unit = remember(composeTo, l, compose) {
            { composeTo.value = l.from; compose.value = true }
        }
        LetterView(l, busyNow, onUser, onArtifact, onLink, pick, payment, retract, delete, reply)
    }
}
