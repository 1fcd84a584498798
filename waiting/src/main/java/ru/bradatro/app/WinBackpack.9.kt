/*
 * Wraps reads and writes of Compose state holders for the hero and backpack screens in small
 * top-level functions, and posts the hero form to the server. heroScreenPost holds the only logic.
 * It skips work while busy, then, in a coroutine on the given scope, posts the form with the
 * current mode, stores the parsed reply and its error and notice texts, and clears the busy flag.
 * The other functions only read or assign value or intValue, so callers own every state object.
 */
package ru.bradatro.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// Accessors over the Compose state held by HeroScreen.
private fun heroScreenMode(state: MutableState<String>) = state.value
internal fun heroScreenIndex(state: MutableIntState) = state.intValue
private fun heroScreenData(state: MutableState<JSONObject?>) = state.value
private fun heroScreenErrorText(state: MutableState<String?>) = state.value
private fun heroScreenNoticeText(state: MutableState<String?>) = state.value
internal fun heroScreenBusy(state: MutableState<Boolean>) = state.value
private fun heroScreenTab(state: MutableIntState) = state.intValue
internal fun heroScreenName(state: MutableState<String>) = state.value
internal fun heroScreenClass(state: MutableState<String>) = state.value
internal fun heroScreenRace(state: MutableState<String>) = state.value

private fun setHeroScreenMode(state: MutableState<String>, mode: String) { state.value = mode }
internal fun setHeroScreenIndex(state: MutableIntState, index: Int) { state.intValue = index }
private fun setHeroScreenData(state: MutableState<JSONObject?>, data: JSONObject?) { state.value = data }
private fun setHeroScreenError(state: MutableState<String?>, error: String?) { state.value = error }
private fun setHeroScreenNotice(state: MutableState<String?>, notice: String?) { state.value = notice }
private fun setHeroScreenBusy(state: MutableState<Boolean>, busy: Boolean) { state.value = busy }
private fun setHeroScreenTab(state: MutableIntState, tab: Int) { state.intValue = tab }
internal fun setHeroScreenName(state: MutableState<String>, name: String) { state.value = name }
internal fun setHeroScreenClass(state: MutableState<String>, clazz: String) { state.value = clazz }
internal fun setHeroScreenRace(state: MutableState<String>, race: String) { state.value = race }

// Posts the hero form together with the current mode and applies the server reply.
internal fun heroScreenPost(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    notice: MutableState<String?>,
    mode: MutableState<String>,
    data: MutableState<JSONObject?>,
    form: Map<String, String>
) {
    // Returns at once while an earlier post is still marked busy.
    if (heroScreenBusy(busy)) return
    scope.launch {
        setHeroScreenBusy(busy, true)
        // Old error and notice texts are cleared before the request, so a reply that lacks them
        // leaves nothing stale on screen.
        setHeroScreenError(error, null)
        setHeroScreenNotice(notice, null)
        runCatching {
            // The mode pair is added last, so it wins over any "mode" key already in form: with
            // form {"mode" to "a", "name" to "B"} and current mode "save", the server gets
            // mode=save and name=B.
            val (_, body) = Net.postForm("/api/m/hero.php", form + ("mode" to heroScreenMode(mode)))
            JSONObject(body)
        }.onSuccess { o ->
            if (o.optBoolean("ok")) setHeroScreenData(data, o)
            setHeroScreenError(error, jsonErr(o))
            setHeroScreenNotice(notice, jsonMsg(o))
        }.onFailure { setHeroScreenError(error, it.message ?: "Ошибка") }
        // Runs after either branch, so the busy flag is always released once the coroutine gets
        // this far.
        setHeroScreenBusy(busy, false)
    }
}

// Setters over the Compose state held by BackpackScreen.
internal fun setBackpackSort(state: MutableState<BagSort>, sort: BagSort) { state.value = sort }

/**
 * Passing null clears the stored number.
 */
internal fun setBackpackNullableInt(state: MutableState<Int?>, value: Int?) { state.value = value }
internal fun setBackpackText(state: MutableState<String>, value: String) { state.value = value }
private fun setBackpackItem(state: MutableState<JSONObject?>, value: JSONObject?) { state.value = value }
private fun setBackpackError(state: MutableState<String?>, value: String?) { state.value = value }
private fun setBackpackNotice(state: MutableState<String?>, value: String?) { state.value = value }
internal fun setBackpackIndex(state: MutableIntState, value: Int) { state.intValue = value }
internal fun setBackpackObject(state: MutableState<JSONObject?>, value: JSONObject?) { state.value = value }
internal fun setBackpackLabel(state: MutableState<String?>, value: String?) { state.value = value }
/**
 * Assigning null clears the stored triple.
 */
internal fun setBackpackTriple(state: MutableState<Triple<String, Int, String>?>, value: Triple<String, Int, String>?) { state.value = value }

internal fun setBackpackPair(state: MutableState<Pair<String, String>?>, value: Pair<String, String>?) { state.value = value }

internal fun setBackpackCount(state: MutableIntState, value: Int) { state.intValue = value }
