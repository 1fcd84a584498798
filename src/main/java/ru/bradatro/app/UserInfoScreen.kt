/*
 * The player's card window: user_info.php by nick (or user_id), loaded again when tick changes
 * (refresh, retry, a friend added or removed). It shows the card with its chips
 * (UserInfoCardContent), what the player wears, the player's effects, the questionnaire and the
 * awards and the gifts received; each item, effect, award and gift opens its item window.
 */
package ru.bradatro.app

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONArray
import org.json.JSONObject

@Composable
fun UserInfoScreen(w: Win.UserInfo, stack: WinStack, game: GameWeb, onPrv: (String) -> Unit, onBack: () -> Unit, onClose: () -> Unit) {
    val data = remember(w) { mutableStateOf<JSONObject?>(null) }
    val err = remember(w) { mutableStateOf<String?>(null) }
    val tick = remember(w) { mutableIntStateOf(0) }
    val busy = remember(w) { mutableStateOf(false) }
    val notice = remember(w) { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val q = if (w.nick.isNotBlank()) "nick=" + Uri.encode(w.nick) else "user_id=${w.userId}"
    WinLoad("/api/m/user_info.php?$q", tick.intValue, data) { err.value = it }
    val d = data.value
    WinScaffold(
        title = "Персонаж", subtitle = d?.str("nick") ?: w.nick, canBack = stack.canBack, onBack = onBack, onClose = onClose,
        onRefresh = { tick.intValue++ }, busy = busy.value,
        errText = if (d != null) err.value else null, onErrDismiss = { err.value = null },
        noticeText = notice.value, onNoticeDismiss = { notice.value = null },
    ) {
        if (d == null) { WinCenterLoad(err.value) { tick.intValue++ }; return@WinScaffold }
        val items = d.optJSONArray("items") ?: JSONArray()
        val effects = d.optJSONArray("effects") ?: JSONArray()
        val awards = d.optJSONArray("awards") ?: JSONArray()
        val gifts = d.optJSONArray("gifts") ?: JSONArray()
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            item {
                WinCard {
                    UserInfoCardContent(d, d.optBoolean("invisible"), d.optBoolean("online"), d.optInt("fight_id"), d.optJSONObject("clan"),
                        d.optBoolean("is_self"), d.str("nick"), data, tick, err, busy, notice, stack, onPrv, scope).run { Content() }
                }
            }
            if (items.length() > 0) item {
                WinSectionHeader("Снаряжение", "${items.length()} шт.")
                LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    items(items.length()) { i ->
                        val item = items.optJSONObject(i) ?: return@items
                        WinIcon(item.str("img"), item.str("color"), onClick = UserInfoArtifactAction(stack, item))
                    }
                }
            }
            if (effects.length() > 0) item { WinSectionHeader("Эффекты") }
            items(effects.length()) { i -> EffectsItem(effects, stack, i) }
            item { WinSectionHeader("Анкета") }
            item { UserInfoItem(d.optJSONObject("profile") ?: JSONObject())(this) }
            if (awards.length() > 0) item { WinSectionHeader("Награды", "${awards.length()}") }
            items(awards.length()) { i -> AwardItemContent(awards, stack)(this, i) }
            if (gifts.length() > 0) item { GiftsHeaderItem(gifts)(this) }
            items(gifts.length()) { i -> GiftItemContent(gifts, stack)(this, i) }
        }
    }
}
