/*
 * Builds the compact status panel shown above the game field, plus the quests and area-transition
 * screens. CharBar takes its figures from GameWeb.Head first and falls back to Me when head is
 * missing. It then hands the numbers to the private StatBar, ThinBar and Coin helpers, which draw
 * bars and coin labels. QuestsScreen shows the saved quest list at once and swaps in the server
 * list once it arrives. AreaScreen reads GameWeb's link and NPC-action lists and sends taps back
 * to game.go or game.act through NpcActions.
 */
package ru.bradatro.app

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Badge
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToLong

/** Общий HUD: компактная плашка над полем хода в стиле игры. */
@Composable
fun CharBar(
    me: Me?,
    head: GameWeb.Head?,
    onMenu: () -> Unit,
    onHero: () -> Unit,
    onArea: () -> Unit,
    /** Тап по бейджу эффектов. */
    onEffects: () -> Unit = {},
) {
    // Each stat prefers head over me; an empty head nick counts as absent, so me.nick shows
    // instead. Counters with neither source become 0, and StatBar then draws an empty "0 / 0" bar
    // rather than failing.
    val level = head?.level ?: me?.level
    val nick = head?.nick?.ifEmpty { null } ?: me?.nick
    val hp = head?.hp ?: me?.hp ?: 0
    val hpMax = head?.hpMax ?: me?.hpMax ?: 0
    val mp = head?.mp ?: me?.mp ?: 0
    val mpMax = head?.mpMax ?: me?.mpMax ?: 0
    Row(
        Modifier.fillMaxWidth()
            .livingBar()
            .padding(start = 8.dp, end = 8.dp, top = 5.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The experience fraction is clamped to 0..1 and set to 0 when there is no head or expMax
        // is 0. Example: exp 50, expMax 200 gives 0.25, which the ring below draws as a 90° arc.
        val expFrac by animateFloatAsState(
            if (head != null && head.expMax > 0)
                (head.exp.toFloat() / head.expMax).coerceIn(0f, 1f) else 0f, label = "exp"
        )
        // Аватар с кольцом опыта вокруг уровня.
        Box(
            Modifier.size(42.dp).clip(CircleShape).clickable(onClick = onHero),
            contentAlignment = Alignment.Center,
        ) {
            // Three layers are drawn in order: a dark disc, a full dim ring, then the gold
            // progress arc on top. Later drawing covers earlier drawing.
            Canvas(Modifier.fillMaxSize()) {
                // Both arcs are inset by half the stroke width so that the whole stroke stays
                // inside the canvas. A centred stroke on the full size would be half clipped.
                val stroke = 3.dp.toPx()
                drawCircle(Color(0xFF0E0A06))
                drawArc(
                    Color(0xFF5A4128), 0f, 360f, false,
                    topLeft = Offset(stroke / 2, stroke / 2),
                    size = Size(size.width - stroke, size.height - stroke),
                    style = Stroke(width = stroke),
                )
                // Starts at -90°, which is twelve o'clock, and sweeps clockwise by expFrac × 360°.
                // For example, 0.25 ends at three o'clock.
                drawArc(
                    Brush.sweepGradient(listOf(Color(0xFFFFE08A), Color(0xFFC8902E), Color(0xFFFFE08A))),
                    -90f, expFrac * 360f, false,
                    topLeft = Offset(stroke / 2, stroke / 2),
                    size = Size(size.width - stroke, size.height - stroke),
                    style = Stroke(width = stroke, cap = StrokeCap.Round),
                )
            }
            // Shows an ellipsis while neither head nor me supplies a level.
            Text(
                level?.toString() ?: "…",
                color = LD.gold,
                fontWeight = FontWeight.Bold,
                fontSize = 16.sp,
                fontFamily = FontFamily.Serif,
            )
        }
        Spacer(Modifier.width(8.dp))
        // HP / MP; доблесть/энергия — отдельной строкой ниже.
        Column(
            Modifier.weight(1f),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    nick ?: "Загрузка…",
                    modifier = Modifier.clickable(onClick = onHero),
                    color = LD.text,
                    fontWeight = FontWeight.Bold,
                    fontSize = 13.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The ghost label only appears when head reports ghost; a null head hides it.
                if (head?.ghost == true)
                    Text(
                        "  призрак",
                        color = Color(0xFFB8C4D0),
                        fontSize = 11.sp,
                    )
                // Локация займёт оставшуюся ширину.
                if (me != null && me.area.isNotEmpty())
                    // The location text takes weight(1f), and the Spacer in the else branch takes
                    // the same weight. Either way the effects badge is pushed to the right edge of
                    // the row.
                    Text(
                        "  ·  ${me.area}",
                        modifier = Modifier.weight(1f).clickable(onClick = onArea),
                        color = LD.dim,
                        fontSize = 11.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                else Spacer(Modifier.weight(1f))
                // The badge is shown only for a positive effects value, so fxLeft never receives 0
                // or a negative number from here.
                if (head != null && head.effects > 0)
                    Text(
                        "✦ ${fxLeft(head.effects)}",
                        modifier = Modifier.padding(start = 6.dp)
                            .clip(RoundedCornerShape(6.dp))
                            .background(Color(0x332E5A1E))
                            .clickable(onClick = onEffects)
                            .padding(horizontal = 5.dp),
                        color = Color(0xFF9FE07A),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                    )
            }
            Spacer(Modifier.height(3.dp))
            Row(verticalAlignment = Alignment.Top) {
                // When mpMax is 0 the MP bar and its gap are skipped, and the HP bar fills the
                // whole row through its weight.
                StatBar(hp, hpMax, LD.hp, modifier = Modifier.weight(1f))
                if (mpMax > 0) {
                    Spacer(Modifier.width(6.dp))
                    StatBar(mp, mpMax, LD.mp, modifier = Modifier.weight(1f))
                }
            }
            // Доблесть и энергия — третьей строкой под HP/МП.
            if (head != null && (head.valorMax > 0 || head.energyMax > 0)) {
                Spacer(Modifier.height(3.dp))
                Row(verticalAlignment = Alignment.Top) {
                    if (head.valorMax > 0) {
                        // The guard above keeps valorMax from being zero here. Example: valor 37
                        // of 200 gives 18.5, shown as "доблесть 18.5%".
                        val pct = head.valor * 100f / head.valorMax
                        ThinBar(
                            "доблесть ${"%.1f".format(pct)}%",
                            head.valor, head.valorMax, Color(0xFFE0703A),
                            modifier = Modifier.weight(1f),
                        )
                    }
                    // The gap is added only when both bars are present, so a single bar gets no
                    // leading or trailing spacing.
                    if (head.valorMax > 0 && head.energyMax > 0) Spacer(Modifier.width(6.dp))
                    if (head.energyMax > 0) {
                        ThinBar(
                            "энергия ${head.energy}/${head.energyMax}",
                            head.energy, head.energyMax, Color(0xFF5FB8D8),
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
            }
        }
        Spacer(Modifier.width(8.dp))
        // Валюта: золото/серебро/бронза в ряд, кристаллы ниже.
        Column(horizontalAlignment = Alignment.End) {
            // With head present, its three coin counts are shown as they are. Without head, the
            // amount is split from me.money in the branch below.
            if (head != null) {
                Row {
                    Coin("${head.gold}", Color(0xFFF2C84B))
                    Coin("${head.silver}", Color(0xFFC9CDD2))
                    Coin("${head.bronze}", Color(0xFFC98A52))
                }
                if (head.crystal > 0)
                    // Formats to two decimals, then strips trailing zeros and a trailing
                    // separator. "%.2f" may use a comma depending on the locale. Example: 3.50
                    // becomes "3.5" and 10.00 becomes "10".
                    Coin("%.2f".format(head.crystal).trimEnd('0').trimEnd('.', ','), Color(0xFF7FD6FF))
            } else if (me != null) {
                // me.money is turned into whole hundredths and split into base-100 parts. Example:
                // money 1234.56 gives c 123456, so gold 12, silver 34, bronze 56.
                val c = (me.money * 100).roundToLong()
                Row {
                    Coin("${c / 10000}", Color(0xFFF2C84B))
                    Coin("${(c / 100) % 100}", Color(0xFFC9CDD2))
                    Coin("${c % 100}", Color(0xFFC98A52))
                }
                if (me.gold > 0)
                    Coin("%.2f".format(me.gold).trimEnd('0').trimEnd('.', ','), Color(0xFF7FD6FF))
            }
        }
        Spacer(Modifier.width(8.dp))
        // Кнопка меню; бейдж почты — поверх круга сверху-справа.
        Box(contentAlignment = Alignment.TopStart) {
            Box(
                Modifier.size(42.dp).clip(CircleShape)
                    .background(Brush.verticalGradient(listOf(Color(0xFF4A3622), Color(0xFF1C140C))))
                    .border(1.5.dp, LD.gold, CircleShape)
                    .clickable(onClick = onMenu),
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.Filled.Menu, "Меню", tint = LD.gold) }
            // A missing me counts as no mail, so the badge is hidden.
            val mail = me?.mail ?: 0
            if (mail > 0)
                // align(TopEnd) places the badge on the outer Box, which takes the 42dp size of
                // the circle. The badge therefore sits over the circle's top-right corner.
                Badge(modifier = Modifier.align(Alignment.TopEnd)) { Text("$mail") }
        }
    }
}

/** Оставшееся время эффекта (в секундах) коротко: дни, часы или минуты. */
private fun fxLeft(sec: Int): String = when {
    // Only the largest whole unit is kept, rounded down. Example: 90000 s gives "1д" and 7200 s
    // gives "2ч".
    sec >= 86400 -> "${sec / 86400}д"
    sec >= 3600 -> "${sec / 3600}ч"
    else -> "${maxOf(1, sec / 60)}м"
}

/** Тонкая шкала для доблести и энергии. */
@Composable
private fun ThinBar(
    label: String,
    value: Int,
    max: Int,
    accent: Color,
    modifier: Modifier,
) {
    // Animates toward the new clamped fraction whenever value or max changes. A non-positive max
    // gives an empty bar.
    val frac by animateFloatAsState(
        if (max > 0) (value.toFloat() / max.toFloat()).coerceIn(0f, 1f) else 0f,
        label = "thin",
    )
    // The same shape is used for clipping and for the border, so the fill and outline corners
    // match.
    val shape = RoundedCornerShape(3.dp)
    Box(
        modifier
            .height(11.dp)
            .clip(shape)
            .background(Color(0xFF0E0A06))
            .border(0.5.dp, Color(0xFF5A4128), shape),
        contentAlignment = Alignment.TopStart,
    ) {
        // The fill is a child box whose width is the animated fraction of the track. The label
        // comes after it, so it is drawn on top of the fill.
        Box(
            Modifier.fillMaxHeight().fillMaxWidth(frac)
                .background(Brush.verticalGradient(listOf(accent, accent.copy(alpha = 0.55f)))),
        )
        // The label is supplied by the caller, so ThinBar does not format numbers itself. At 8sp
        // the text stays inside the 11dp track height.
        Text(
            label,
            modifier = Modifier.align(Alignment.Center),
            color = Color.White,
            fontSize = 8.sp,
            lineHeight = 10.sp,
            maxLines = 1,
        )
    }
}

/** Кружок-монета цвета валюты с числом. */
@Composable
private fun Coin(text: String, color: Color) {
    // The start padding on every coin spaces coins placed in a row. It also indents a coin that
    // stands alone.
    Row(Modifier.padding(start = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(8.dp).clip(CircleShape).background(color))
        Spacer(Modifier.width(3.dp))
        Text(
            text,
            color = LD.text,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/** Аккуратная шкала: тёмный трек с градиентной заливкой и значением. */
@Composable
private fun StatBar(
    value: Int,
    max: Int,
    accent: Color,
    modifier: Modifier,
) {
    // Uses the same clamping rule as ThinBar: the value is divided by max and held to 0..1, and a
    // max of 0 or less gives 0. Example: 75 of 300 fills a quarter of the track.
    val frac by animateFloatAsState(
        if (max > 0) (value.toFloat() / max.toFloat()).coerceIn(0f, 1f) else 0f,
        label = "bar",
    )
    val shape = RoundedCornerShape(4.dp)
    Box(
        modifier
            .height(14.dp)
            .clip(shape)
            .background(Color(0xFF0E0A06))
            .border(1.dp, Color(0xFF5A4128), shape),
        contentAlignment = Alignment.TopStart,
    ) {
        Box(
            Modifier.fillMaxHeight().fillMaxWidth(frac)
                .background(Brush.verticalGradient(listOf(accent, accent.copy(alpha = 0.6f)))),
        )
        // The label shows the raw value and max, even when the fill is clamped. A value above max
        // shows a full bar with the real numbers.
        Text(
            "$value / $max",
            modifier = Modifier.align(Alignment.Center),
            color = Color.White,
            fontSize = 9.sp,
            lineHeight = 12.sp,
            maxLines = 1,
        )
    }
}

/** Список заданий: сначала сохранённый, затем обновлённый с сервера. */
@Composable
fun QuestsScreen(onOpenGame: () -> Unit, onClose: () -> Unit) {
    // Starts from the saved list, which may be null. In that case the progress bar shows until the
    // request below finishes.
    var list by remember { mutableStateOf(Api.questsSaved()) }
    var err by remember { mutableStateOf<String?>(null) }
    val openState = remember { mutableStateOf<Int?>(null) }
    val open by openState
    // Keyed on Unit, so the request runs once each time the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) {
        // On success the server list replaces the saved one. On failure, the error is set only
        // when there is nothing saved to show, so a cached list survives a failed request.
        runCatching { Api.quests() }
            .onSuccess { list = it }
            .onFailure { if (list == null) err = "Не удалось загрузить задания" }
    }
    // The state is copied into a local val so that smart casts work in the when branches below.
    val quests = list
    Column(Modifier.fillMaxSize().background(LD.bg)) {
        Row(
            Modifier.fillMaxWidth().background(LD.panel).padding(start = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "Задания" + (if (quests != null) " (${quests.size})" else ""),
                modifier = Modifier.weight(1f),
                color = LD.gold,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Serif,
            )
            IconButton(onClick = onClose) { Icon(Icons.Filled.Close, "Закрыть", tint = LD.text) }
        }
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // The branch order sets the priority: error first, then loading, then the empty
            // message, then the list.
            when {
                err != null -> Text(
                    err!!,
                    modifier = Modifier.padding(16.dp),
                    color = MaterialTheme.colorScheme.error,
                )
                quests == null -> LinearProgressIndicator(
                    Modifier.fillMaxWidth(),
                    color = LD.gold,
                    trackColor = LD.panel2,
                )
                quests.isEmpty() -> Text(
                    "Начатых заданий нет",
                    modifier = Modifier.padding(16.dp),
                    color = LD.dim,
                )
                else -> LazyColumn(Modifier.fillMaxSize()) {
                    // Quest ids serve as item keys, so the ids must be unique within the list.
                    items(quests, key = { it.id }) { q ->
                        // Тап раскрывает или сворачивает описание задания.
                        Column(
                            Modifier.fillMaxWidth()
                                .clickable { toggleQuestOpen(q, openState) }
                                .padding(horizontal = 14.dp, vertical = 10.dp),
                        ) {
                            Text(q.title, color = LD.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                            // Only one quest can be expanded at a time. Tapping another quest
                            // replaces open, and tapping the open one sets it back to null.
                            AnimatedVisibility(open == q.id) { QuestDetails(q) }
                        }
                    }
                }
            }
        }
        WinOutlined(
            "Открыть журнал в игре",
            onOpenGame,
            Modifier.fillMaxWidth().padding(8.dp),
        )
    }
}

/** Маленькая золотая метка. */
@Composable
private fun Tag(text: String) {
    // The start padding comes before clip and background, so it adds space outside the gold pill.
    Text(
        text,
        modifier = Modifier.padding(start = 6.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(LD.gold)
            .padding(horizontal = 6.dp, vertical = 1.dp),
        color = LD.ink,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
    )
}

/** Переходы из текущей локации по группам или действия собеседника. */
@Composable
fun AreaScreen(game: GameWeb, onOpenLocation: () -> Unit, onClose: () -> Unit) {
    // The position of each entry in groups matches the group value of a link. A link whose group
    // is outside 0..3 matches no entry and is not listed.
    val links = game.areaLinks
    val groups = listOf(
        "Локации" to R.drawable.tm_location,
        "Объекты" to R.drawable.tm_world,
        "Персонажи" to R.drawable.tm_character,
        "Противники" to R.drawable.tm_hunt,
    )
    Column(Modifier.fillMaxSize().background(LD.bg)) {
        Row(
            Modifier.fillMaxWidth().background(LD.panel).padding(start = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // NPC mode means there are no links but there are NPC actions. The same condition
            // picks the NPC branch of the body below, so the title and content always agree.
            val title = if (links.isEmpty() && game.npcActs.isNotEmpty()) game.npcTitle else game.areaTitle
            Text(
                title.ifBlank { "Переходы" },
                modifier = Modifier.weight(1f),
                color = LD.gold,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Serif,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            IconButton(onClick = onClose) { Icon(Icons.Filled.Close, "Закрыть", tint = LD.text) }
        }
        // Three cases: NPC actions, a prompt to open the location when there is nothing to list,
        // or the grouped links.
        if (links.isEmpty() && game.npcActs.isNotEmpty()) {
            NpcActions(game)
        } else if (links.isEmpty()) {
            Text(
                "Список переходов доступен, когда открыт экран локации.",
                modifier = Modifier.padding(16.dp),
                color = LD.dim,
            )
            WinOutlined(
                "Открыть локацию",
                onOpenLocation,
                Modifier.fillMaxWidth().padding(horizontal = 12.dp),
            )
        } else {
            // The notice is shown above the list while areaReady is false. The link rows stay
            // clickable and still call game.go.
            if (!game.areaReady)
                Text(
                    "Переход станет доступен через несколько секунд…",
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
                    color = LD.gold,
                    fontSize = 13.sp,
                )
            // weight(1f) lets the list take the height left under the title and the notice.
            LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
                // Groups keep their fixed order, and empty groups get no header.
                groups.forEachIndexed { g, (title, icon) ->
                    val part = links.filter { it.group == g }
                    if (part.isNotEmpty()) {
                        // Header keys start with "h", and link keys start with the group index and
                        // a colon, so the two kinds of key cannot clash.
                        item(key = "h$g") {
                            Text(
                                title,
                                modifier = Modifier.padding(start = 14.dp, top = 10.dp, bottom = 4.dp),
                                color = LD.gold,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                        // The key combines group, id and the hash of href. Two links with the same
                        // id can then coexist if their hrefs differ.
                        items(part, key = { "$g:${it.id}${it.href.hashCode()}" }) { link ->
                            Row(
                                Modifier.fillMaxWidth()
                                    .clickable { game.go(link) }
                                    .padding(horizontal = 14.dp, vertical = 10.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // Every link in a group uses the icon of that group.
                                Icon(painterResource(icon), null, Modifier.size(20.dp), tint = LD.gold)
                                Spacer(Modifier.width(10.dp))
                                Text(link.title, color = LD.text, fontSize = 14.sp)
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Действия в разговоре с персонажем, сгруппированные по виду. */
@Composable
private fun ColumnScope.NpcActions(game: GameWeb) {
    // titles is indexed directly by kind, so kinds must stay within 0..3.
    val acts = game.npcActs
    val titles = listOf("Квесты", "Ответы", "Другие персонажи", "Действия")
    // The ColumnScope receiver provides weight(1f), so this list fills the space left in
    // AreaScreen's Column under the title row.
    LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
        // The subtitle is added as the first list item, so it scrolls with the actions.
        if (game.npcSub.isNotBlank())
            item(key = "sub") {
                Text(
                    game.npcSub,
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
                    color = LD.dim,
                    fontSize = 12.sp,
                )
            }
        // Действия вида 3 — кнопками в начале списка.
        for (act in acts.filter { it.kind == 3 }) {
            // Button keys start with "b" and list keys with "a", so the same action text in
            // different places does not produce duplicate keys.
            item(key = "b${act.idx}${act.text}") {
                WinOutlined(
                    act.text,
                    { game.act(act) },
                    Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
                )
            }
        }
        // The sections run in the order answers, quests, then other characters. Kind 3 is already
        // shown as buttons and is not repeated.
        for (kind in listOf(1, 0, 2)) {
            val part = acts.filter { it.kind == kind }
            if (part.isNotEmpty()) {
                item(key = "h$kind") {
                    Text(
                        titles[kind],
                        modifier = Modifier.padding(start = 14.dp, top = 10.dp, bottom = 4.dp),
                        color = LD.gold,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                // The key joins idx and text as they are. Two actions in this section must not
                // produce the same joined string.
                items(part, key = { "a${it.idx}${it.text}" }) { act ->
                    Text(
                        act.text,
                        modifier = Modifier.fillMaxWidth()
                            .clickable { game.act(act) }
                            .padding(horizontal = 14.dp, vertical = 10.dp),
                        color = LD.text,
                        fontSize = 14.sp,
                    )
                }
            }
        }
        // A trailing spacer adds 8dp of space at the end when there are actions and collapses to
        // zero when there are none.
        item(key = "nav") {
            Spacer(Modifier.height(if (acts.isEmpty()) 0.dp else 8.dp))
            NpcActionsItem(acts, game)
        }
    }
}
