/*
 * Renders an artifact's details from a nullable JSON object. While the object is null it shows a
 * loading or error placeholder whose retry bumps tick. When isSet is true it hands everything to
 * ArtifactSetBody. Otherwise it shows a scrolling column of cards and, for owned items, a row of
 * action buttons. All shared state comes in as MutableState handles owned by the caller; this
 * class only writes confirmAction itself and passes the rest to doBagAct. Actions that need
 * confirmation only store a key and message pair in confirmAction and are not run here.
 */
package ru.bradatro.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import org.json.JSONArray
import org.json.JSONObject

/** Body of the artifact screen shown inside the WinScaffold column. */
internal class ArtifactScreenContent(
    private val d: JSONObject?,
    private val tick: MutableIntState,
    private val isSet: Boolean,
    private val stack: WinStack,
    private val err: MutableState<String?>,
    private val data: MutableState<JSONObject?>,
    private val scope: CoroutineScope,
    private val onBack: () -> Unit,
    private val confirmAction: MutableState<Pair<String, String>?>,
    private val busy: MutableState<Boolean>,
    private val notice: MutableState<String?>,
) {
    @Composable
    fun ColumnScope.Content() {
        // Copying the property into a local lets the null check below smart-cast it to non-null
        // for the rest of the function.
        val d = d
        if (d == null) {
            // Retry increments tick, which the caller owns, so any reload it causes happens
            // outside this class.
            WinCenterLoad(err.value) { tick.intValue++ }
            return
        }
        if (isSet) { ArtifactSetBody(d, stack); return }

        val qc = winQColor(str(d, "color"))
        // Missing arrays fall back to empty ones, so the length checks below simply leave their
        // cards out.
        val skills = d.optJSONArray("skills") ?: JSONArray()
        val mods = d.optJSONArray("mods") ?: JSONArray()
        val tags = d.optJSONArray("tags") ?: JSONArray()
        val setObj = d.optJSONObject("set")
        val price = parseMPart(d.optJSONObject("price"))
        val owned = d.optBoolean("owned")

        // weight(1f) makes the scrolling column take the remaining height, which keeps the action
        // row below it fixed at the bottom.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            WinCard(borderColor = qc.copy(alpha = 0.7f)) { ArtifactCardContent(price, tags, d, qc).run { Content() } }
            if (skills.length() > 0) WinCard() { ArtifactSkillsContent(skills).run { Content() } }
            if (mods.length() > 0) WinCard() { ArtifactModsBody(mods) }
            // optInt gives 0 for a missing id, so a set object without a positive id shows no
            // badge. Tapping the badge pushes a Win.Artifact with the set id.
            if (setObj != null && setObj.optInt("id") > 0) {
                WinCard(
                    borderColor = LD.gold.copy(alpha = 0.65f),
                    onClick = {
                        stack.push(Win.Artifact(setId = setObj.optInt("id")))
                    }
                ) {
                    ArtifactSetBadgeBody(setObj)
                }
            }
            val description = str(d, "description")
            val engrave = str(d, "engrave")
            val giftNote = str(d, "gift_note")
            // The notes card appears when at least one of the three texts has non-whitespace
            // content.
            if (description.isNotBlank() || engrave.isNotBlank() || giftNote.isNotBlank()) {
                WinCard() { ArtifactNotesBody(description, engrave, giftNote) }
            }
        }

        // The action row is built only for owned items, and only if at least one of the four flags
        // is true. Absent flags read as false.
        if (owned) {
            val canEquip = d.optBoolean("can_equip")
            val canUnequip = d.optBoolean("can_unequip")
            val canUse = d.optBoolean("can_use")
            val canDrop = d.optBoolean("can_drop")
            val confirmPuton = d.optBoolean("puton_confirm")

            if (canEquip || canUnequip || canUse || canDrop) {
                Row(Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (canEquip) {
                        // With puton_confirm set, tapping only stores the "puton" key and a
                        // warning in confirmAction. Without it, doBagAct runs "puton" at once.
                        WinOutlined("Надеть", onClick = {
                            if (confirmPuton) confirmAction.value = "puton" to
                                "Предмет станет непередаваемым после надевания. Надеть?"
                            else doBagAct(scope, data, busy, notice, err, stack, onBack, tick, "puton")
                        }, modifier = Modifier.weight(1f), busy = busy.value, height = 46.dp)
                    }
                    if (canUnequip) {
                        WinOutlined("Снять", onClick = {
                            doBagAct(scope, data, busy, notice, err, stack, onBack, tick, "putoff")
                        }, modifier = Modifier.weight(1f), busy = busy.value, height = 46.dp)
                    }
                    if (canUse) {
                        WinOutlined("Использовать", onClick = {
                            doBagAct(scope, data, busy, notice, err, stack, onBack, tick, "use")
                        }, modifier = Modifier.weight(1f), busy = busy.value, height = 46.dp)
                    }
                    if (canDrop) {
                        // Dropping always goes through confirmAction. Unlike the other buttons it
                        // has no weight and no loading state from busy, so it keeps its natural
                        // width.
                        WinOutlined("Выбросить", onClick = {
                            confirmAction.value = "drop" to "Удалить предмет безвозвратно?"
                        }, danger = true, height = 46.dp)
                    }
                }
            }
        }
    }
}

/** The mods card of an item: one row per {title, value}. */
@Composable
internal fun ColumnScope.ArtifactModsBody(mods: JSONArray) {
    WinSectionHeader("Модификации")
    for (i in 0 until mods.length()) {
        val m = mods.optJSONObject(i) ?: continue
        WinStatRow(str(m, "title"), str(m, "value"), WinTheme.goldLight)
    }
}

/** The badge of the set an item belongs to. */
@Composable
internal fun ColumnScope.ArtifactSetBadgeBody(set: JSONObject) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("Комплект", color = LD.dim, fontSize = 11.sp)
            Text(str(set, "title"), color = LD.gold, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
        Text("›", color = LD.gold, fontSize = 20.sp)
    }
}

/** An item's description, engraving and gift note, each when not blank. */
@Composable
internal fun ColumnScope.ArtifactNotesBody(description: String, engrave: String, giftNote: String) {
    if (description.isNotBlank()) Text(description, color = LD.text, fontSize = 13.sp, lineHeight = 19.sp)
    if (engrave.isNotBlank()) Text("Гравировка: $engrave", color = WinTheme.goldLight, fontSize = 12.sp)
    if (giftNote.isNotBlank()) Text("Подарок: $giftNote", color = LD.dim, fontSize = 12.sp)
}
