/*
 * Builds the game menu's Compose UI: a horizontally scrolling top bar of entry buttons that can be
 * reordered by long-press drag, a scrolling page of single cards and groups, and a fixed grid of
 * card tiles. TopBar keeps the live order in local state while a drag runs. It records each
 * button's bounds to find the slot under the finger, and reports the final order to onReorder only
 * when the drag ends or is cancelled. A suppress flag, together with the dragged key, keeps the
 * finishing release of a drag from also acting as a click. Beside the UI are helpers that choose
 * an entry's drop-down items by key and profile, start the siege entry, and wrap a set store for
 * groups.
 */
package ru.bradatro.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Badge
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInParent
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import kotlinx.coroutines.delay

fun menuItemClick(
    entry: MEntry,
    suppressClick: MutableState<Boolean>,
    dragKey: MutableState<String?>,
) {
    // Clicks are dropped while a drag is active and until TopBar clears suppressClick 500 ms after
    // it ends, so releasing a dragged button does not also open its entry.
    if (suppressClick.value || dragKey.value != null) return
    entry.onClick()
}

/** Кнопка кастомизации строки: обводка и цвет текста — контрастно из Palette. */
@Composable
fun MenuButton(
    icon: Int?,
    title: String,
    readyClaim: Boolean = false,
    showChevron: Boolean = false,
    highlight: Boolean = false,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(10.dp)
    // Highlighted buttons get a translucent gold fill, the others a nearly opaque panel fill.
    val bg = if (highlight) Palette.suitGold.copy(alpha = 0.16f) else Palette.panel.copy(alpha = 0.92f)
    // Border priority is highlight first, then readyClaim, then the default silver.
    val border =
        if (highlight) Palette.goldBright else if (readyClaim) Palette.green.copy(alpha = 0.92f) else Palette.silver.copy(alpha = 0.8f)
    val textColor = if (highlight || readyClaim) Palette.goldBright else Palette.silverLight

    Row(
        modifier = Modifier
            .padding(horizontal = 4.dp)
            .clip(shape)
            .background(bg)
            .border(1.5.dp, border, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Without an icon a bullet keeps the same 6 dp gap before the title, so titles still line
        // up.
        if (icon != null) {
            Image(
                painter = painterResource(icon),
                contentDescription = null,
                modifier = Modifier.height(18.dp).padding(end = 6.dp),
            )
        } else {
            Text("•", color = textColor, modifier = Modifier.padding(end = 6.dp))
        }
        // maxLines = 1 keeps every button one row tall inside the horizontal bar.
        Text(title, color = textColor, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
        if (showChevron) {
            Spacer(Modifier.width(4.dp))
            Text("▾", color = textColor.copy(alpha = 0.6f), fontSize = 10.sp)
        }
    }
}

@Composable
fun TopBar(
    entries: List<MEntry>,
    keys: List<String>,
    onEdit: () -> Unit,
    modifier: Modifier = Modifier,
    onReorder: (List<String>) -> Unit = {},
) {
    // Keys with no matching entry are dropped here, so order holds only keys that can be drawn; if
    // entries repeat a key, associateBy keeps the last one.
    val entryByKey = entries.associateBy { it.key }
    val available = keys.filter(entryByKey::containsKey)
    // order is reset whenever the filtered key list changes by equality, which replaces any local
    // ordering; during a drag it is written directly.
    val order = remember(available) { mutableStateOf(available) }
    val dragKey = remember { mutableStateOf<String?>(null) }
    val dragX = remember { mutableFloatStateOf(0f) }
    val suppressClick = remember { mutableStateOf(false) }
    // Bounds of each button in the Row's coordinates, refreshed by onGloballyPositioned and read
    // by the drag hit test and the drag offset.
    val bounds = remember { mutableStateMapOf<String, Rect>() }
    val haptic = LocalHapticFeedback.current
    // The drag callbacks sit in a pointerInput block keyed only by k, so they would keep the
    // values from their first composition; these wrappers let them read the latest order, keys and
    // callback.
    val curOrder by rememberUpdatedState(order.value)
    val curKeys by rememberUpdatedState(keys)
    val curOnReorder by rememberUpdatedState(onReorder)

    // Runs again whenever either value changes: after a drag ends (dragKey null) with suppression
    // still on, it waits 500 ms and then lets clicks through again. A new drag inside that window
    // cancels the wait, and it starts over after that drag ends.
    LaunchedEffect(suppressClick.value, dragKey.value) {
        if (suppressClick.value && dragKey.value == null) {
            delay(500)
            suppressClick.value = false
        }
    }

    // Scrolling is off during a drag, so horizontal finger movement moves the button and not the
    // bar.
    Row(
        modifier = modifier.horizontalScroll(rememberScrollState(), enabled = dragKey.value == null),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        for (k in order.value) {
            val entry = entryByKey[k] ?: continue
            // key(k) ties each button's state and pointerInput to its key, so a moved button keeps
            // its own gesture handler.
            key(k) {
                val isDraggingThis = dragKey.value == k
                Box(
                    modifier = Modifier
                        .onGloballyPositioned { coords -> bounds[k] = coords.boundsInParent() }
                        .pointerInput(k) {
                            // A drag starts only after a long press, so a short tap stays a click.
                            // On end or cancel, dragKey is cleared and onReorder gets curOrder
                            // followed by any keys from keys that are missing from it, such as
                            // keys without an entry, so they stay in the saved order.
                            detectDragGesturesAfterLongPress(
                                onDragStart = { start ->
                                    val myBounds = bounds[k]
                                    if (myBounds != null) {
                                        // The drag begins only once this button's bounds are
                                        // known. dragX becomes the finger's x in Row coordinates:
                                        // left 120 plus a touch offset of 30 gives 150.
                                        dragKey.value = k
                                        suppressClick.value = true
                                        dragX.floatValue = myBounds.left + start.x
                                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                    }
                                },
                                onDrag = { change, drag ->
                                    change.consume()
                                    dragX.floatValue = dragX.floatValue + drag.x
                                    val x = dragX.floatValue
                                    val current = curOrder
                                    val overKey = current.firstOrNull { other ->
                                        other != k && bounds[other]?.let { x >= it.left && x < it.right } == true
                                    }
                                    if (overKey != null) {
                                        // Moves the dragged key into the slot of the button under
                                        // the finger. With order [a, b, c] and a dragged over c,
                                        // removing a gives [b, c] and inserting at index 2 gives
                                        // [b, c, a].
                                        val next = current.toMutableList()
                                        val from = next.indexOf(k)
                                        val to = next.indexOf(overKey)
                                        // If either key is missing from the current order, nothing
                                        // moves.
                                        if (from >= 0 && to >= 0) {
                                            next.removeAt(from)
                                            next.add(to, k)
                                            order.value = next
                                            // One haptic tick for each slot change.
                                            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                        }
                                    }
                                },
                                onDragEnd = {
                                    dragKey.value = null
                                    curOnReorder(curOrder + curKeys.filter { it !in curOrder })
                                },
                                onDragCancel = {
                                    dragKey.value = null
                                    curOnReorder(curOrder + curKeys.filter { it !in curOrder })
                                },
                            )
                        }
                        .zIndex(if (isDraggingThis) 1f else 0f)
                        .graphicsLayer {
                            // The dragged button is shifted so its centre follows dragX; with
                            // centre 160 and dragX 200, translationX is 40. It is also scaled up
                            // 15% and given a shadow, and the zIndex above draws it over its
                            // neighbours.
                            if (isDraggingThis) {
                                val myBounds = bounds[k]
                                if (myBounds != null) {
                                    translationX = dragX.floatValue - myBounds.center.x
                                }
                                scaleX = 1.15f
                                scaleY = 1.15f
                                shadowElevation = 14f
                            }
                        },
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The arguments are positional: entry.selected goes to readyClaim, showChevron
                    // is false and highlight is always true, so every top-bar button uses the gold
                    // style.
                    MenuButton(entry.icon, entry.title, entry.selected, false, true,
                        onClick = { menuItemClick(entry, suppressClick, dragKey) })
                    // A badge shows only for a positive count, pinned to the top-right corner of
                    // the button box.
                    if (entry.badge > 0) {
                        Badge(modifier = Modifier.align(Alignment.TopEnd)) {
                            Text("${entry.badge}")
                        }
                    }
                }
            }
        }
        // кнопка ручного добавления любого пункта
        Column(
            modifier = Modifier
                .padding(horizontal = 4.dp)
                .clickable(onClick = onEdit)
                .padding(top = 4.dp, bottom = 2.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A round "+" tile with a label beneath; the whole column calls onEdit.
            Box(
                modifier = Modifier
                    .size(34.dp)
                    .clip(CircleShape)
                    .background(Color(0x99140E08))
                    .border(1.5.dp, LD.gold.copy(alpha = 0.7f), CircleShape),
                contentAlignment = Alignment.Center,
            ) { Text("+", color = LD.gold, fontSize = 22.sp, fontWeight = FontWeight.Bold) }
            Spacer(Modifier.height(4.dp))
            Text("Панель", color = LD.dim, fontSize = 10.sp)
        }
    }
}


@Composable
fun PageAll(
    entries: List<MEntry>,
    order: List<String>,
    player: Player?,
    settings: AppSettings,
    onEntryClick: (MEntry) -> Unit,
) {
    // The lookup map is rebuilt only when entries changes.
    val entriesByKey = remember(entries) { entries.associateBy { it.key } }
    // Ungrouped keys are those in neither settings.groupMembers nor ungroupedExclude. They come
    // first, in order, as single cards, and keys with no entry are skipped.
    val ungrouped = order.filterNot { it in settings.groupMembers || it in ungroupedExclude }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        for (u in ungrouped) entriesByKey[u]?.let { FeatureCard(it, player, onEntryClick) }
        // Groups are keys in order that are group members and have a matching entry. Each collapse
        // toggle writes a copy of the group with collapsed flipped back through
        // settings.updateGroup.
        val visibleGroups = order.filter { it in settings.groupMembers && entries.any { e -> e.key == it } }
        for (gid in visibleGroups) {
            val g = settings.group(gid)
            GroupBlock(
                group = g,
                entries = entries,
                onEntryClick = onEntryClick,
                onToggleCollapse = { settings.updateGroup(g.copy(collapsed = !g.collapsed)) },
            ) { FeatureCard(it, player, onEntryClick) }
        }
        // A hint is shown only when there is neither an ungrouped key nor a visible group.
        if (ungrouped.isEmpty() && visibleGroups.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("Нажмите + чтобы добавить пункты", color = Palette.dim)
            }
        }
    }
}

@Composable
fun PageCards(
    entries: List<MEntry?>,
    cols: Int,
    player: Player?,
    onEntryClick: (MEntry) -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxSize().padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Entries are split into rows of cols, and each row takes an equal share of the height.
        // Every row is padded out to cols cells with null tiles, so columns stay aligned: 7
        // entries with cols 3 give rows of 3, 3 and 1, plus two null cells. chunked throws if cols
        // is not positive.
        entries.chunked(cols).forEach { row ->
            Row(modifier = Modifier.fillMaxWidth().weight(1f), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                for (c in 0 until cols) {
                    val e = row.getOrNull(c)
                    Box(modifier = Modifier.weight(1f).fillMaxHeight()) { CardTile(e, player, onEntryClick) }
                }
            }
        }
    }
}

fun MEntry.menuDropItems(
    onHatcheryRenameClick: () -> Unit,
    onPetRenameClick: () -> Unit,
    onSlaveGearClick: () -> Unit,
    onStarmapClick: () -> Unit,
    onMythClick: () -> Unit,
): List<MEntry>? {
    val siegeClick = onSiegeClick
    val siegeEnemy = siegeTargetEnemy
    val regions = siegeRegions
    val fabric = queueOpener
    // Each key yields items only for the profiles listed; for any other profile takeIf gives null
    // and the result is null. "siege" always builds items from the siege click, target enemy,
    // regions and queue opener. Any other key returns null.
    return when (key) {
        "hatcheries" -> onHatcheryRenameClick
            .takeIf { appType == ScriptProfile.SLAVE || appType == ScriptProfile.VALIANT }
            ?.itemsForKey("hatcheries")
        "pet" -> onPetRenameClick
            .takeIf { appType == ScriptProfile.PET }
            ?.itemsForKey("pet")
        "slavegear" -> onSlaveGearClick
            .takeIf { appType == ScriptProfile.SLAVE || appType == ScriptProfile.VALIANT }
            ?.itemsForKey("slavegear")
        "starmap" -> onStarmapClick
            .takeIf { appType == ScriptProfile.ENCHANTED }
            ?.itemsForKey("starmap")
        "myth" -> onMythClick
            .takeIf { appType == ScriptProfile.CAT }
            ?.itemsForKey("myth")
        "siege" -> siegeClick.itemsForKey("siege", siegeEnemy, regions, fabric)
        else -> null
    }
}

@Composable
fun onOpenMenu() {
    // For the SLAVE and VALIANT profiles, lockIfPresetBlack runs with true before the battle-entry
    // hook.
    if (appType == ScriptProfile.SLAVE || appType == ScriptProfile.VALIANT) {
        AppFeatures.lockIfPresetBlack(appType, true)
    }
    AppFeatures.beforeBattleEntry()

    // Unless is35 is set, APP_TYPE is 5 or the f:cl_battle flag is on, a set st.battleGlyph
    // returns early and the siege tap below is skipped.
    if (!PipelineFlags.GAME_VERSION.is35 && !(PipelineFlags.APP_TYPE == 5 || menuFlag("f:cl_battle"))) {
        if (st.battleGlyph) return
    }

    // The tap is registered under "ro.entry.siege" with a callback that calls makeCauldronSiege.
    MMROTap.tap("ro.entry.siege", {
        MasterState.makeCauldronSiege()
    })
}

/**
 * Wraps a per-key set store and a group merge function behind raw and growGroup; groupsNow is a
 * list fixed at construction.
 */
class GroupManager private constructor(
    private val store: (key: String) -> MutableSet<String>,
    private val merge: (groupId: String, items: List<String>) -> Unit,
    val groupsNow: List<Group>,
) {
    /** Операция над набором итемов по ключу. */
    fun raw(key: String, op: (MutableSet<String>) -> Unit) = op(store(key))


    /**
     * Forwards the group id and items unchanged to the merge function given at construction.
     */
    fun growGroup(groupId: String, items: List<String>) = merge(groupId, items)


    companion object {
        fun bridge(
            store: (key: String) -> MutableSet<String>,
            onChanged: () -> Unit, getExisting: () -> List<Group>,
        ): GroupManager {
            // getExisting is called only once, here, so groupsNow is fixed when the manager is
            // created.
            val m = GroupManager(store, { _, _ -> /* id группы bridge не использует */ }, getExisting())
            return m
        }
    }
}
