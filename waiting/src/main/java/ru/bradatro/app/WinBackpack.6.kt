/*
 * Shows a player's backpack by loading its JSON from the server, either for one numbered item
 * group or for the battle backpack, and rendering it as a scaffold, an item action sheet and a
 * confirmation dialog. A LaunchedEffect fetches data whenever external, groupId or reloadTick
 * changes, and the subtitle, balance and tab list are then derived from that response. Sheet
 * buttons call doAct, which sends a bag action and then calls reload() to refresh data. Drop, and
 * put-on when the item asks for confirmation, first go through confirmAct, and the dialog then
 * calls doAct. All of this shares plain remembered state held by the composable.
 */
package ru.bradatro.app

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Экран рюкзака. */
@Composable
fun BackpackScreen(
    backpack: Win.Backpack,
    stack: WinStack,
    web: GameWeb,
    onBack: () -> Unit,
    onClose: () -> Unit,
) {
    val ctx = LocalContext.current
    // The preferences are only read here, to give the view and sort settings their starting
    // values.
    val prefs = remember {
        ctx.getSharedPreferences("ld", android.content.Context.MODE_PRIVATE)
    }
    // Keyed on backpack, so a new Win.Backpack resets this value; an initialTab of "battle" starts
    // on the battle load even without the external flag.
    var external by remember(backpack) {
        mutableStateOf(backpack.external || backpack.initialTab == "battle")
    }
    // Starts at 2, and after each non-external load it takes the server's "group" value.
    var groupId by remember(backpack) { mutableIntStateOf(2) }
    var dollOpen by remember(backpack) { mutableStateOf(true) }
    // These settings are not keyed on backpack, so they survive a change of backpack within the
    // same composition.
    var viewList by remember { mutableStateOf(prefs.getBoolean("bagGrid", true)) }
    var sort by remember {
        mutableStateOf(BagSort.fromKey(prefs.getString("bagSort", "ord")))
    }
    // Must be built after sort, because its default comes from sort.defaultAsc when "bagSortAsc"
    // is not stored.
    var sortAsc by remember {
        mutableStateOf(prefs.getBoolean("bagSortAsc", sort.defaultAsc))
    }
    var showSortSheet by remember { mutableStateOf(false) }
    var filterQuality by remember { mutableStateOf<String?>(null) }
    var targetPocketSlot by remember { mutableStateOf<Int?>(null) }
    var search by remember { mutableStateOf("") }
    var data by remember { mutableStateOf<JSONObject?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    var notice by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    // Only a change to this counter matters; onBagTap bumps it to rerun the load effect without
    // changing the tab.
    var reloadTick by remember { mutableIntStateOf(0) }
    var sheetItem by remember { mutableStateOf<JSONObject?>(null) }
    var sheetFromEquip by remember { mutableStateOf(false) }
    var sheetFromPocket by remember { mutableStateOf(false) }
    var sheetSlotLabel by remember { mutableStateOf("") }
    // Holds the action name, the item id and the message shown in the confirmation dialog.
    var confirmAct by remember { mutableStateOf<Triple<String, Int, String>?>(null) }
    val scope = rememberCoroutineScope()

    // Загрузка при смене вкладки и по запросу перезагрузки.
    LaunchedEffect(external, groupId, reloadTick) {
        // Cleared first so an error from the previous tab is not shown while the new request runs.
        err = null
        val url = buildString {
            append("/api/m/backpack.php?")
            if (external) {
                append("external=1&")
            } else {
                append("group=$groupId&")
            }
        }
        runCatching { Net.getJson(url) }
            .onSuccess { res ->
                if (res.optBoolean("ok")) {
                    // data is replaced only on an ok response, so after a failure the previous
                    // contents stay on screen.
                    data = res
                    // groupId is a key of this effect, so a different group in the answer starts
                    // one more load; for example, asking for group=2 and getting group 5 reloads
                    // with group=5, while an equal value causes no restart.
                    if (!external) groupId = res.optInt("group", groupId)
                    err = jsonErr(res)
                } else {
                    // When the response is not ok and jsonErr gives nothing, this fixed text is
                    // used instead.
                    err = jsonErr(res) ?: "Не удалось загрузить рюкзак"
                }
            }
            .onFailure { e ->
                err = e.message ?: "Ошибка сети"
            }
    }

    // A local snapshot, so null checks hold and every derived value below reads the same response.
    val d = data
    // Parsed again only when a new response object arrives.
    val bal = remember(d) { parseMParts(d?.optJSONArray("balance")) }
    // "Ник [уровень] · Место: X / Y"; при max=0 хвост с местом опускается.
    val title = d?.let {
        val used = it.optInt("bag_used")
        val max = it.optInt("bag_max")
        val nick = "${str(it, "nick")} [${it.optInt("level")}]"
        if (max > 0) "$nick · Место: $used / $max" else nick
    }

    // Null when the response or its "doll" object is missing.
    val dollJson = remember(d) { d?.optJSONObject("doll")?.toString() }

    // Вкладки разделов рюкзака плюс боевой рюкзак в конце.
    val tabs = remember(d) {
        // Array entries that are not objects are skipped, and a blank group title becomes
        // "Раздел".
        val list: MutableList<BagTabDef> = ArrayList()
        val groups = d?.optJSONArray("groups")
        if (groups != null) {
            for (i in 0 until groups.length()) {
                val g = groups.optJSONObject(i) ?: continue
                val id = g.optInt("id")
                val groupTitle = str(g, "title").ifBlank { "Раздел" }
                // The "g_<id>" key uses the same format as activeTab below, so one of the tabs
                // matches the current group.
                list.add(BagTabDef("g_$id", id, false, groupTitle, bagGroupIcon(id, false), g.optInt("cnt")))
            }
        }
        // The battle tab is always added last, even before the first response arrives, in which
        // case its count is 0.
        list.add(
            BagTabDef("battle", 0, true, "Боевой", bagGroupIcon(0, true), d?.optInt("battle_cnt") ?: 0),
        )
        list
    }
    val activeTab = if (external) "battle" else "g_$groupId"

    // Uses the same URLs as the load effect but does not clear err and has no fallback message;
    // any exception leaves data and err as they were.
    fun reload() {
        scope.launch {
            val url = if (external) {
                "/api/m/backpack.php?external=1&"
            } else {
                "/api/m/backpack.php?group=$groupId&"
            }
            try {
                val res = Net.getJson(url)
                data = res
                // As in the effect, a changed group here also changes a key, so the effect loads
                // that group once more.
                if (!external) groupId = res.optInt("group", groupId)
                err = jsonErr(res)
            } catch (_: Throwable) {
            }
        }
    }

    /** Действие с предметом из листа, потом reload. */
    fun doAct(action: String, colId: Int, pocketSlot: Int? = null) {
        // busy disables the sheet buttons, and clearing sheetItem closes the sheet before the
        // request is sent.
        busy = true
        sheetItem = null
        notice = null
        scope.launch {
            // buildBagAction builds the request from the action name, the collection id and the
            // optional pocket slot.
            runCatching { Net.getJson(buildBagAction(action, colId, pocketSlot)) }
                .onSuccess {
                    if (it.optBoolean("ok")) {
                        // A pocket target is used for one successful action only; later effect
                        // items go back to the plain pocket label.
                        targetPocketSlot = null
                    } else {
                        err = jsonErr(it)
                    }
                }
                .onFailure { err = it.message }
            // busy is cleared before reload(), which runs in its own coroutine, so the refresh
            // does not count as busy.
            busy = false
            reload()
        }
    }

    // The sheet and dialog are stacked in this Box over the scaffold.
    Box(Modifier.fillMaxSize()) {
        // Errors reach the scaffold only once a response exists, so a failed first load shows no
        // error banner.
        WinScaffold(
            title = if (external) "Боевой рюкзак" else "Рюкзак",
            subtitle = title,
            canBack = stack.canBack,
            onBack = onBack,
            onClose = onClose,
            onBagTap = {
                reloadTick++
            },
            busy = busy,
            balance = bal,
            errText = if (d != null) err else null,
            onErrDismiss = { err = null },
            noticeText = notice,
            onNoticeDismiss = { notice = null },
        ) {
            // The body shows only the heading text again.
            Column {
                Text(
                    if (external) "Боевой рюкзак" else "Рюкзак",
                )
            }
        }

        // The sheet is open exactly while sheetItem is non-null, and dismissing it clears that
        // value.
        WinSheet(
            open = sheetItem != null,
            onDismiss = { sheetItem = null },
        ) {
            // Exits early if sheetItem becomes null while the sheet content is still being drawn.
            val item = sheetItem ?: return@WinSheet
            val colId = item.optInt("id")
            val artId = item.optInt("artikul_id")
            val color = winQColor(str(item, "color"))
            // Items in the "EFFECT" slot (case ignored) are put into pockets instead of being
            // worn.
            val isEffect = str(item, "equip_slot").equals("EFFECT", ignoreCase = true)
            Row(verticalAlignment = Alignment.CenterVertically) {
                WinIcon(
                    img = str(item, "img"),
                    quality = str(item, "color"),
                    size = 56.dp,
                    count = item.optInt("cnt", 1),
                )
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    if (sheetSlotLabel.isNotBlank()) {
                        Text(
                            sheetSlotLabel.uppercase(),
                            fontSize = 10.sp,
                            letterSpacing = 0.8.sp,
                            color = LD.dim,
                        )
                    }
                    // An item without a title falls back to its artikul id, e.g. "Предмет #1234".
                    Text(
                        str(item, "title").ifBlank { "Предмет #$artId" },
                        fontSize = 16.sp,
                        fontWeight = FontWeight.W700,
                        color = color,
                        fontFamily = FontFamily.Serif,
                    )
                    Row(
                        modifier = Modifier.padding(top = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        val dMax = item.optInt("dur_max")
                        // Items with no positive dur_max show no durability bar.
                        if (dMax > 0) {
                            WinDurBar(item.optInt("dur"), dMax)
                        }
                        val exp = str(item, "expire")
                        if (exp.isNotBlank()) {
                            Text(
                                "⏱ $exp",
                                fontSize = 11.sp,
                                color = WinTheme.warnAmber,
                            )
                        }
                    }
                }
            }
            Spacer(Modifier.height(14.dp))
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Equipped and pocketed items both use "putoff"; sheetFromPocket changes only the
                // label.
                if (sheetFromEquip) {
                    WinOutlined(
                        label = if (sheetFromPocket) "Убрать из кармана" else "Снять в рюкзак",
                        onClick = { doAct("putoff", colId) },
                        modifier = Modifier.fillMaxWidth(),
                        busy = busy,
                        height = 46.dp,
                    )
                    if (item.optBoolean("can_use")) {
                        WinOutlined(
                            label = "Использовать",
                            onClick = { doAct("use", colId) },
                            modifier = Modifier.fillMaxWidth(),
                            busy = busy,
                            height = 46.dp,
                        )
                    }
                } else {
                    if (item.optBoolean("can_puton")) {
                        // For example, an effect item with targetPocketSlot 3 is labelled "В
                        // карман #3"; a non-effect item always reads "Надеть".
                        val putonLabel = if (isEffect && targetPocketSlot != null) {
                            "В карман #$targetPocketSlot"
                        } else if (isEffect) {
                            "В карман"
                        } else {
                            "Надеть"
                        }
                        WinOutlined(
                            label = putonLabel,
                            onClick = {
                                if (item.optBoolean("puton_confirm")) {
                                    sheetItem = null
                                    confirmAct = Triple(
                                        "puton",
                                        colId,
                                        "После надевания предмет станет непередаваемым. Надеть?",
                                    )
                                } else {
                                    // A pocket slot is sent only for effect items; for worn items
                                    // it is always null.
                                    doAct("puton", colId, if (isEffect) targetPocketSlot else null)
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            busy = busy,
                            height = 46.dp,
                        )
                    }
                    if (item.optBoolean("can_use")) {
                        WinOutlined(
                            label = "Использовать",
                            onClick = { doAct("use", colId) },
                            modifier = Modifier.fillMaxWidth(),
                            busy = busy,
                            height = 46.dp,
                        )
                    }
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Closes the sheet and pushes an artifact window with both the collection id
                    // and the artikul id.
                    WinOutlined(
                        label = "Подробнее",
                        onClick = {
                            sheetItem = null
                            stack.push(Win.Artifact(colId, artId))
                        },
                        modifier = Modifier.weight(1f),
                        height = 44.dp,
                    )
                    // Dropping is offered only for items that are not equipped and have can_drop,
                    // and it always goes through confirmation.
                    if (!sheetFromEquip && item.optBoolean("can_drop")) {
                        WinOutlined(
                            label = "Выбросить",
                            onClick = {
                                sheetItem = null
                                confirmAct = Triple(
                                    "drop",
                                    colId,
                                    "Удалить предмет «${str(item, "title")}» безвозвратно?",
                                )
                            },
                            modifier = Modifier.weight(1f),
                            danger = true,
                            height = 44.dp,
                        )
                    }
                }
            }
        }

        // Диалог подтверждения действия с предметом.
        val ca = confirmAct
        // confirmAct is read once into ca, so the dialog uses one fixed action even if the state
        // is cleared.
        if (ca != null) {
            val (act, aid, msg) = ca
            // The confirm button clears confirmAct first and then calls doAct with no pocket slot;
            // its label depends on whether the action is "drop".
            AlertDialog(
                onDismissRequest = { confirmAct = null },
                containerColor = LD.panelSolid,
                confirmButton = {
                    TextButton(
                        onClick = {
                            confirmAct = null
                            doAct(act, aid)
                        },
                    ) { Text(if (act == "drop") "Выбросить" else "Надеть", color = WinTheme.gold) }
                },
                dismissButton = {
                    TextButton(onClick = { confirmAct = null }) {
                        // This button only closes the dialog, and no request is made.
                        Text("OK", color = WinTheme.dim)
                    }
                },
                text = {
                    Text(msg, color = LD.text, fontSize = 15.sp)
                },
            )
        }
    }
}
