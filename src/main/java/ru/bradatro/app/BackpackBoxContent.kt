/*
 * Lays out the backpack screen in one of two arrangements, chosen by the width available to the
 * enclosing BoxWithConstraints. In a wide window the hero paperdoll sits in a fixed-width
 * scrolling column beside the bag pane. In a narrow window the doll stacks above the bag: it is
 * either shown expanded with animation or reduced to a summary bar plus a pockets strip. The
 * function keeps no state of its own. It reads the caller's MutableState holders to decide what to
 * show, and hands the same holders to callback factories, which write back into them when the user
 * taps.
 */
package ru.bradatro.app

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every MutableState parameter is owned by the caller and shared with the callbacks built here, so
 * a tap that changes one of them recomposes this layout. The caller supplies bagContentPane and
 * decides what it draws; this function only picks its padding. eqCount appears only in the
 * collapsed bar.
 */
@Composable
internal fun BoxWithConstraintsScope.BackpackBoxContent(
    uid: Int,
    dollJson: String,
    equipped: JSONArray,
    doll: JSONObject,
    pockets: JSONArray,
    pocketsMax: Int,
    scope: CoroutineScope,
    externalState: MutableState<Boolean>,
    groupIdState: MutableIntState,
    stack: WinStack,
    slotFilterState: MutableState<Pair<String, String>?>,
    targetPocketSlotState: MutableState<Int?>,
    busyState: MutableState<Boolean>,
    noticeState: MutableState<String?>,
    errState: MutableState<String?>,
    sheetItemState: MutableState<JSONObject?>,
    dataState: MutableState<JSONObject?>,
    sheetFromEquipState: MutableState<Boolean>,
    sheetFromPocketState: MutableState<Boolean>,
    sheetSlotLabelState: MutableState<String?>,
    bagContentPane: @Composable ColumnScope.(Dp) -> Unit,
    dollExpandedState: MutableState<Boolean>,
    eqCount: Int
) {
                // Широкое окно (от 560dp): кукла закреплена слева, сумка справа.
                // Узкое окно: кукла сверху, её можно свернуть.
                val wide = maxWidth >= 560.dp
                // Only one branch is composed at a time, so resizing across 560dp swaps the whole
                // layout, and the doll column's scroll position does not carry between the two.
                if (wide) {
                    // The doll column takes 42% of the width, clamped to 252–310dp. At 560dp the
                    // raw 235.2dp is raised to 252dp; at 700dp it is 294dp; at 800dp the raw 336dp
                    // is capped at 310dp. Below 600dp the lower bound always applies.
                    val side = (maxWidth * 0.42f).coerceIn(252.dp, 310.dp)
                    Row(Modifier.fillMaxSize(), Arrangement.Start, Alignment.Top) {
                        // The doll column scrolls by itself, so a tall doll never pushes the bag
                        // pane down; rememberScrollState keeps its offset across recompositions.
                        Column(
                            Modifier.width(side)
                                .fillMaxHeight()
                                .verticalScroll(rememberScrollState())
                                .padding(vertical = 3.dp),
                            Arrangement.Top, Alignment.Start
                        ) {
                            // When "show_style" is missing, optBoolean falls back to true, so a
                            // doll object without the key shows the style.
                            val showStyle = doll.optBoolean("show_style", true)
                            // Only the first element of the filter pair is passed down. It is null
                            // when no filter is set.
                            val filterSlot = slotFilterState.value?.first
                            // Reading these .value properties during composition subscribes this
                            // layout to them, so a change made by any callback redraws the doll.
                            val targetSlot = targetPocketSlotState.value
                            // Arguments are positional: vitals come from the doll object, where
                            // optInt gives 0 for missing keys. The four tap and select handlers
                            // are built by factory functions over the shared sheet and filter
                            // state holders.
                            HeroPaperdoll(
                                uid, dollJson, equipped,
                                doll.optInt("hp"), doll.optInt("hp_max"),
                                doll.optInt("mp"), doll.optInt("mp_max"),
                                pockets, pocketsMax,
                                showStyle,
                                filterSlot,
                                targetSlot,
                                true,
                                {
                                    // The style-switch callback passes backpackScreenDoAct the coroutine scope
                                    // and the shared state holders, together with the action name
                                    // "switch_style".
                                    backpackScreenDoAct(
                                        scope, busyState, noticeState, errState,
                                        sheetItemState, externalState, groupIdState, stack,
                                        dataState, targetPocketSlotState, "switch_style"
                                    )
                                },
                                null,
                                onEquipSlotTap(
                                    sheetItemState, sheetFromEquipState, sheetFromPocketState, sheetSlotLabelState
                                ),
                                onEmptyEquipSlotTap(
                                    targetPocketSlotState, slotFilterState, externalState, groupIdState
                                ),
                                onFilledPocketTap(
                                    sheetItemState, sheetFromEquipState, sheetFromPocketState, sheetSlotLabelState
                                ),
                                onEmptyPocketTap(
                                    slotFilterState, targetPocketSlotState, externalState, groupIdState
                                )
                            )
                        }
                        // A 1dp vertical divider that fills the row height, separating the doll
                        // column from the bag.
                        Box(Modifier.width(1.dp).fillMaxHeight().background(Color(0xFF4F3820)))
                        // weight(1f) gives the bag column all the width left after the fixed doll
                        // column and the divider.
                        Column(Modifier.weight(1f).fillMaxHeight(), Arrangement.Top, Alignment.Start) {
                            // The wide layout pads the bag pane by 8dp; the narrow one uses 10dp.
                            bagContentPane(8.dp)
                        }
                    }
                } else {
                    // In the narrow layout, doll section, optional pockets strip and bag pane
                    // share one column, in that order.
                    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    // Развёрнутая кукла показывается с анимацией; свёрнутая — полоса с HP,
                    // под ней полоса карманов.
                    AnimatedVisibility(
                        visible = dollExpandedState.value,
                        enter = expandVertically(),
                        exit = shrinkVertically()
                    ) {
                        // Unlike the wide call to HeroPaperdoll, this panel also receives
                        // dollExpandedState, so it can change the expansion flag itself.
                        expandedDollPanel(
                            uid,
                            dollJson,
                            equipped,
                            doll,
                            pockets,
                            pocketsMax,
                            scope,
                            groupIdState,
                            slotFilterState,
                            stack,
                            externalState,
                            targetPocketSlotState,
                            busyState,
                            noticeState,
                            errState,
                            sheetItemState,
                            dataState,
                            sheetFromEquipState,
                            sheetFromPocketState,
                            sheetSlotLabelState,
                            dollExpandedState
                        )
                    }
                    // The bar appears at once when the flag turns false, while AnimatedVisibility
                    // is still shrinking the panel, so both can be visible for a moment.
                    if (!dollExpandedState.value) {
                        // Modifier order matters here. Clip, background and border come before
                        // clickable, so the ripple stays inside the rounded shape. The inner
                        // padding comes last, so it spaces the content without shrinking the tap
                        // area.
                        Row(
                            Modifier.fillMaxWidth()
                                .padding(horizontal = 10.dp, vertical = 2.dp)
                                .clip(RoundedCornerShape(10.dp))
                                .background(Brush.horizontalGradient(listOf(Color(0xFF2D2014), Color(0xFF1F160E))))
                                .border(1.dp, Color(0xFF664928), RoundedCornerShape(10.dp))
                                // нажатие на полосу «Персонаж» разворачивает куклу
                                .clickable { dollExpandedState.value = true }
                                .padding(horizontal = 10.dp, vertical = 6.dp),
                            Arrangement.spacedBy(8.dp), Alignment.CenterVertically
                        ) {
                            // The null content description marks the person icon as decorative;
                            // the text next to it carries the meaning.
                            Icon(Icons.Rounded.Person, null, Modifier.size(17.dp), tint = WinTheme.goldTitle)
                            // weight(1f) lets the label take the free space and pushes the HP text
                            // and chevron to the end of the bar.
                            Text(
                                "Персонаж ($eqCount)",
                                color = WinTheme.goldLight,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold,
                                modifier = Modifier.weight(1f)
                            )
                            // Missing keys render as "HP 0/0", because optInt defaults to 0.
                            Text(
                                "HP ${doll.optInt("hp")}/${doll.optInt("hp_max")}",
                                color = WinTheme.danger,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Bold
                            )
                            // This icon does carry a content description, so accessibility
                            // services announce the bar as expandable.
                            Icon(
                                Icons.Rounded.ExpandMore,
                                "Развернуть",
                                Modifier.size(19.dp),
                                tint = LD.gold
                            )
                        }
                        // полоса карманов
                        if (pocketsMax > 0 || pockets.length() > 0) {
                            // The same two values the wide doll column reads, but here they are
                            // read only while the doll is collapsed.
                            val targetSlot = targetPocketSlotState.value
                            val filterSlot = slotFilterState.value?.first
                            // The strip is composed when the pocket capacity is positive, and also
                            // when items exist even though pocketsMax is zero. Its tap and filter
                            // handlers come from pocket-specific factories over the same shared
                            // state holders the doll uses.
                            CombatPocketsStrip(
                                pockets,
                                pocketsMax,
                                targetSlot,
                                filterSlot,
                                onFilledPocketTap(
                                    sheetItemState,
                                    sheetFromEquipState,
                                    sheetFromPocketState,
                                    sheetSlotLabelState
                                ),
                                onEmptyPocketTap(
                                    slotFilterState,
                                    targetPocketSlotState,
                                    externalState,
                                    groupIdState
                                ),
                                Modifier.padding(horizontal = 10.dp, vertical = 2.dp)
                            )
                        }
                    }
                    // The bag pane is always composed last, below whichever doll section is
                    // showing.
                    bagContentPane(10.dp)
                    }
                }
}

/**
 * The narrow layout's doll: the same paperdoll as the wide one, and its collapse button folds it
 * into the bar that BackpackBoxContent shows instead.
 */
@Composable
private fun expandedDollPanel(
    uid: Int, dollJson: String, equipped: JSONArray, doll: JSONObject, pockets: JSONArray, pocketsMax: Int,
    scope: CoroutineScope, groupIdState: MutableIntState, slotFilterState: MutableState<Pair<String, String>?>,
    stack: WinStack, externalState: MutableState<Boolean>, targetPocketSlotState: MutableState<Int?>,
    busyState: MutableState<Boolean>, noticeState: MutableState<String?>, errState: MutableState<String?>,
    sheetItemState: MutableState<JSONObject?>, dataState: MutableState<JSONObject?>,
    sheetFromEquipState: MutableState<Boolean>, sheetFromPocketState: MutableState<Boolean>,
    sheetSlotLabelState: MutableState<String?>, dollExpandedState: MutableState<Boolean>,
) = HeroPaperdoll(
    uid, dollJson, equipped, doll.optInt("hp"), doll.optInt("hp_max"), doll.optInt("mp"), doll.optInt("mp_max"),
    pockets, pocketsMax, doll.optBoolean("show_style", true), slotFilterState.value?.first,
    targetPocketSlotState.value, compact = true,
    onStyleClick = {
        backpackScreenDoAct(scope, busyState, noticeState, errState, sheetItemState, externalState,
            groupIdState, stack, dataState, targetPocketSlotState, "switch_style")
    },
    onCollapseClick = { dollExpandedState.value = false },
    onEquipClick = onEquipSlotTap(sheetItemState, sheetFromEquipState, sheetFromPocketState, sheetSlotLabelState),
    onEmptySlotClick = onEmptyEquipSlotTap(targetPocketSlotState, slotFilterState, externalState, groupIdState),
    onPocketEquipClick = onFilledPocketTap(sheetItemState, sheetFromEquipState, sheetFromPocketState, sheetSlotLabelState),
    onPocketClick = onEmptyPocketTap(slotFilterState, targetPocketSlotState, externalState, groupIdState),
)
