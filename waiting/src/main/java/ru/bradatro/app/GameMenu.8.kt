/*
 * Shows the game menu as a grid of icon buttons in three titled groups and lets the user rearrange
 * buttons inside a group by long-press dragging. The button list comes from menuEntries on every
 * composition, while the per-group key orders live in one remembered state map that is first
 * filled from shared preferences. ordered merges entries with that map to build each group, move
 * is handed the map while a finger drags, and save is called with the map on drag end, on drag
 * cancel or from the Save button. editCat, dragKey, dragCat, dragPos and dragGrab are the shared
 * state that drives edit mode and drag rendering.
 */
package ru.bradatro.app

import android.content.Context
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Optional callbacks and filters are not used here; they are passed through to menuEntries
 * unchanged.
 */
@Composable
fun MenuGrid(
    game: GameWeb, tab: Int, onArea: () -> Unit, onQuests: () -> Unit, onParty: () -> Unit,
    onSettings: () -> Unit, onClose: () -> Unit, onExtra: (() -> Unit)? = null, slot: Int = 0,
    onMisc: (() -> Unit)? = null, filter: ((String) -> Boolean)? = null, itemFilter: ((GameWeb.RItem) -> Boolean)? = null
) {
    val ctx = LocalContext.current
    val haptic = LocalHapticFeedback.current
    val prefs = remember { ctx.getSharedPreferences("ld", Context.MODE_PRIVATE) }

    // список пунктов и раскладка по группам
    val entries = menuEntries(game, tab, onArea, onQuests, onParty, onSettings, onClose, onExtra, slot, onMisc, filter, itemFilter)
    // The map is read from preferences only on first composition. Later changes go through this
    // map, so recompositions do not reload stale values.
    val orders = remember { mutableStateMapOf<String, List<String>>().apply {
        // Each stored value is a comma-joined key list. Empty pieces are dropped, so "a,,b,"
        // becomes [a, b]. A group with no stored value gets no entry in the map.
        for (c in listOf("quick","game","app")) prefs.getString("menuOrder.$c", null)?.let { put(c, it.split(',').filter { k -> k.isNotEmpty() }) }
    } }
    val cats = listOf("quick" to "Быстрые действия", "game" to "Игра", "app" to "Приложение")
    val byCat = cats.associate { (c, _) -> c to ordered(entries, orders, c) }
    // Reverse lookup from button key to group. For example, {quick:[A,B], game:[C]} gives
    // {A:quick, B:quick, C:game}.
    val catOf = byCat.flatMap { (c, list) -> list.map { it.key to c } }.toMap()

    val grid = androidx.compose.foundation.lazy.grid.rememberLazyGridState()
    // Holds the group being edited. Null means normal mode.
    var editCat by remember { mutableStateOf<String?>(null) }
    // перетаскивание жестом: долгое нажатие схватывает кнопку и включает редактирование её группы,
    // далее сдвиг пальца переносит её на место соседа той же группы под иконкой
    var dragKey by remember { mutableStateOf<String?>(null) }
    var dragCat by remember { mutableStateOf<String?>(null) }
    var dragPos by remember { mutableStateOf(Offset.Zero) }   // позиция пальца в сетке
    var dragGrab by remember { mutableStateOf(Offset.Zero) }  // смещение пальца от центра ячейки при захвате
    // The pointerInput block below is keyed on Unit and never restarts. It reads these State
    // holders so its lambdas see the current groups instead of those from the first composition.
    val byCatState = rememberUpdatedState(byCat); val catOfState = rememberUpdatedState(catOf)
    // Drives a rotation that swings between -2.2 and 2.2 degrees and back every 130 ms, forever.
    val wiggle = rememberInfiniteTransition("wiggle").animateFloat(-2.2f, 2.2f, infiniteRepeatable(tween(130), RepeatMode.Reverse), "a")

    Column(Modifier.fillMaxSize().background(LD.bg)) {
        Row(Modifier.fillMaxWidth().livingBar().padding(start = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(if (editCat != null) "Расстановка" else "Меню", Modifier.weight(1f), color = LD.gold, fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Serif)
            if (editCat != null) {
                // Persists the edited group's order. Готово only leaves edit mode, because drags
                // already save when they end.
                TextButton(onClick = { editCat?.let { save(orders, prefs, it) } }) { Text("Сохранить") }
                TextButton(onClick = { editCat = null }) { Text("Готово") }
            } else IconButton(onClick = onClose) { Icon(Icons.Filled.Close, null, tint = LD.dim, modifier = Modifier.size(22.dp)) }
        }

        // Adaptive(72.dp) fits as many columns of at least 72 dp as the width allows. For example,
        // 300 dp minus 12 dp of padding gives 4 columns.
        androidx.compose.foundation.lazy.grid.LazyVerticalGrid(
            columns = GridCells.Adaptive(72.dp),
            modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 6.dp, vertical = 4.dp)
                .pointerInput(Unit) {
                    // A long press starts the drag. Both the end and cancel handlers save the
                    // group and clear the drag state. editCat stays set, so the group keeps
                    // wiggling after the drop.
                    detectDragGesturesAfterLongPress(
                        onDragStart = { off ->
                            val it = grid.layoutInfo.visibleItemsInfo.firstOrNull {
                                // Hit test with half-open bounds, so a point on a shared edge
                                // belongs to only one cell.
                                off.x >= it.offset.x && off.x < it.offset.x + it.size.width && off.y >= it.offset.y && off.y < it.offset.y + it.size.height
                            } ?: return@detectDragGesturesAfterLongPress
                            val k = it.key as? String ?: return@detectDragGesturesAfterLongPress
                            val cat = catOfState.value[k] ?: return@detectDragGesturesAfterLongPress
                            editCat = cat
                            dragCat = cat; dragKey = k; dragPos = off
                            dragGrab = Offset(off.x - (it.offset.x + it.size.width / 2f), off.y - (it.offset.y + it.size.height / 2f))
                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        },
                        onDragEnd = { dragCat?.let { c -> save(orders, prefs, c) }; dragKey = null; dragCat = null },
                        onDragCancel = { dragCat?.let { c -> save(orders, prefs, c) }; dragKey = null; dragCat = null },
                        onDrag = { change, dragAmt ->
                            val key = dragKey ?: return@detectDragGesturesAfterLongPress
                            val cat = dragCat ?: return@detectDragGesturesAfterLongPress
                            change.consume(); dragPos += dragAmt
                            val probeRaw = dragPos - dragGrab
                            // куда попадает ИКОНКА перетаскиваемой кнопки — туда и тянем
                            val target = grid.layoutInfo.visibleItemsInfo.firstOrNull {
                                // A valid target is another button in the same group. Header keys
                                // have no group in catOf, so they never match. The probe is the
                                // finger position minus the grab offset, which is where the
                                // grabbed cell's centre now sits.
                                val k = it.key as? String
                                k != key && k != null && catOfState.value[k] == cat &&
                                    probeRaw.x >= it.offset.x && probeRaw.x < it.offset.x + it.size.width &&
                                    probeRaw.y >= it.offset.y && probeRaw.y < it.offset.y + it.size.height
                            }
                            if (target != null) move(orders, haptic, byCatState, cat, key, target.key as String)
                        }
                    )
                },
            state = grid,
            // пока кнопку тащат, сетка не прокручивается
            userScrollEnabled = dragKey == null,
        ) {
            for ((c, title) in cats) {
                val list = byCat[c].orEmpty()
                // Groups with no buttons get no header either.
                if (list.isEmpty()) continue
                // The header spans the whole row. Its "h_" key is ignored by both hit tests.
                item(key = "h_$c", span = { GridItemSpan(maxLineSpan) }) { menuGridHeader(title, c, editCat) }
                // Keying items by entry key keeps item identity when move reorders a group. Keys
                // must therefore be unique across the whole grid.
                items(list.size, key = { list[it].key }) { i ->
                    val e = list[i]; val isEditing = editCat == c; val isDragging = dragKey == e.key
                    tipBtn(e.title, {
                        // Taps are ignored while a button is being dragged. A tap during edit mode
                        // leaves edit mode and still runs the button's action.
                        if (dragKey != null) return@tipBtn; if (editCat != null) editCat = null
                        e.onClick(); Unit
                    }) {
                        // The dragged button is shifted by dragPos minus half its size, enlarged
                        // to 1.15 and given a shadow.
                        Box(Modifier.padding(2.dp).graphicsLayer { if (isDragging) { translationX = dragPos.x - size.width / 2f; translationY = dragPos.y - size.height / 2f; scaleX = 1.15f; scaleY = 1.15f; shadowElevation = 8f } }) {
                            // Only the non-dragged buttons of the edited group wiggle.
                            Sprite(e.iconPath, cd = e.title, modifier = Modifier.graphicsLayer { if (isEditing && !isDragging) rotationZ = wiggle.value })
                            // A round minus badge marks each wiggling button in edit mode.
                            if (isEditing && !isDragging) Box(Modifier.align(Alignment.TopStart).size(18.dp).background(LD.dim, CircleShape), contentAlignment = Alignment.Center) { Icon(Icons.Filled.Remove, null, tint = LD.bg, modifier = Modifier.size(12.dp)) }
                        }
                    }
                }
            }
        }
    }
}
