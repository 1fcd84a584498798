/*
 * Draws a Compose card for the user's own lobby, using only values fixed when the object is built.
 * The card has a header with the room number or a request label and a player-count chip. Below it
 * comes one of three bodies, checked in order: launching, fight already running, or waiting. The
 * waiting body lists the members from the JSON array and shows start and leave buttons gated by
 * the lobby's can_start and can_dispose flags. Results leave through the shared MutableState
 * holders: starting only fills arenaConfirm, while leaving hands busy, err, notice, tab, data and
 * onClose to fightsScreenDoAct.
 */
package ru.bradatro.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray
import org.json.JSONObject

// Карточка лобби на экране боёв.
class FightsContent(
  private val starting: Boolean,
  private val inFight: Boolean,
  private val onClose: () -> Unit,
  private val game: GameWeb,
  private val members: JSONArray,
  private val stack: WinStack,
  private val slots: Int,
  private val filled: Int,
  private val fmt: String,
  private val roomId: Int,
  private val myLobby: JSONObject,
  private val scope: CoroutineScope,
  private val tab: MutableState<String>,
  private val arenaConfirm: MutableState<kotlin.Pair<String, Map<String, String>>?>,
  private val busy: MutableState<Boolean>,
  private val err: MutableState<String>,
  private val notice: MutableState<String>,
  private val data: MutableState<JSONObject?>,
) {
    /**
     * The getter builds a new composable lambda on every read. Because it reads the constructor
     * values, changed lobby data needs a new FightsContent.
     */
    val ColumnScope.Content: @Composable ColumnScope.() -> Unit
        get() = @Composable {
        Row(verticalAlignment = Alignment.CenterVertically) {
          Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
          ) {
            // A roomId of zero or less counts as no room yet, so the request label shows instead
            // of "#0".
            Text(
              if (roomId > 0) "Лобби #$roomId" else "Ваша заявка",
              color = WinTheme.goldTitle,
              fontSize = 17.sp,
              fontWeight = FontWeight.Bold,
              fontFamily = FontFamily.Serif,
            )
            Text(
              str(myLobby, "el_title"),
              color = LD.dim,
              fontSize = 12.sp,
            )
          }
          // For example, slots 6, filled 2 and fmt "3×3" give "2/6 · 3×3", and a blank fmt drops
          // the suffix. With slots 0 only the count shows, as "2 игр.".
          WinChip(
            if (slots > 0) "$filled/$slots" + (if (fmt.isNotBlank()) " · $fmt" else "")
            else "$filled игр.",
            true,
          )
        }
        Spacer(Modifier.height(8.dp))
        // starting is checked first, so if both flags are true only the launch message appears.
        if (starting) {
          Text(
            "Идёт запуск боя, подождите…",
            color = WinTheme.okGreen,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
          )
        }
        else if (inFight) {
          // Бой уже идёт — ведём на страницу боя.
          Text(
            "Бой на Арене равных уже идёт!",
            color = WinTheme.okGreen,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
          )
          Spacer(Modifier.height(8.dp))
          WinOutlined("Открыть бой", {
            // The card is closed before the fight page opens.
            onClose()
            game.openLink("/fight.php")
          }, Modifier.fillMaxWidth())
        }
        else {
          Text(
            "Формат боя: 2 игрока → 1×1, 6 игроков → 3×3 (обновляется автоматически)",
            color = LD.dim,
            fontSize = 11.sp,
          )
          Spacer(Modifier.height(8.dp))
          if (members.length() > 0) {
            for (i in 0 until members.length()) {
              // Entries that are not JSON objects are skipped; optInt and optBoolean give 0 and
              // false for missing keys.
              val m = members.optJSONObject(i) ?: continue
              val mNick = str(m, "nick")
              val mId = m.optInt("user_id")
              val creator = m.optBoolean("is_creator")
              val me = m.optBoolean("is_me")
              Row(
                modifier = Modifier
                  .fillMaxWidth()
                  .clickable {
                    // A tap pushes the user window only when there is a positive id or a non-blank
                    // nick, so empty entries do nothing.
                    if (mId > 0 || mNick.isNotBlank())
                      stack.push(Win.UserInfo(mNick, mId))
                  }
                  .padding(vertical = 5.dp),
                verticalAlignment = Alignment.CenterVertically,
              ) {
                val mark = if (creator) "★ " else "• "
                // For example, the creator at level 12 who is also the viewer reads "★ Nick [12]
                // (Вы)" in bold gold; a missing or zero level adds no brackets.
                Text(
                  mark + mNick +
                    (if (m.optInt("level") > 0) " [${m.optInt("level")}]" else "") +
                    (if (me) " (Вы)" else ""),
                  modifier = Modifier.weight(1f),
                  color = if (me) WinTheme.goldLight else LD.text,
                  fontSize = 13.sp,
                  fontWeight = if (creator || me) FontWeight.Bold else FontWeight.Normal,
                )
                val trend = str(m, "trend_title")
                if (trend.isNotBlank()) WinChip(trend)
              }
            }
          }
          Spacer(Modifier.height(10.dp))
          // Действия по правам: начать бой / выйти из лобби.
          Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            if (myLobby.optBoolean("can_start")) {
              WinOutlined("Начать бой ($filled)", {
                // Starting acts only through the confirmation state: it stores the prompt text and
                // the start_fight parameters, and acting on them is left to whatever watches
                // arenaConfirm. The player count is fixed into the prompt text when the button is
                // tapped.
                arenaConfirm.value = "Начать бой с $filled игроками?" to mapOf("action" to "start_fight")
              }, Modifier.weight(1f), enabled = !busy.value)
            }
            if (myLobby.optBoolean("can_dispose")) {
              WinOutlined("Выйти из лобби", {
                // Leaving runs right away with no confirmation, and its button is drawn in the
                // error style.
                fightsScreenDoAct(scope, busy, err, notice, tab, data, onClose, game, mapOf("action" to "dispose"))
              }, Modifier.weight(1f), enabled = !busy.value, danger = true)
            }
          }
        }
    }
}
