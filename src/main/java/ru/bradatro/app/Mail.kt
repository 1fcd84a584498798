/*
 * Renders a full-screen mail panel that loads the mailbox through MailApi.load and shows either
 * the letter list, one open letter via MailPartContent, or the MailComposeView composer. All state
 * lives in remembered variables: box holds the loaded mailbox, open holds the letter being read,
 * writing and draft drive the composer, and sending and flash show progress and a reply message.
 * Each send or finished letter action increments reloadTick, which reruns the load effect and
 * refreshes the box. Back navigation, both system and on-screen, steps back from the composer,
 * then from the letter, then leaves the list.
 */
package ru.bradatro.app

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.core.graphics.ColorUtils
import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONObject
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.text.input.KeyboardType
import org.json.JSONArray
import androidx.compose.foundation.layout.PaddingValues
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.ui.text.style.TextOverflow
import java.util.Date

/**
 * Pattern gives the day without padding, a Russian abbreviated month name and 24-hour time.
 */
internal val dateFmt = SimpleDateFormat("d MMM, HH:mm", Locale("ru"))

// ═════════════ Почта — нативно ═════════════
/**
 * Нативная почта: список писем, чтение и написание.
 */
@Composable
fun MailScreen(
    game: GameWeb,
    /** Адресат черновика; не null — сразу открыть компоновщик. */
    composeTo: String? = null,
    /** true — кнопка «назад» видна и в списке писем. */
    backClosesModal: Boolean = false,
    /** «Назад» из списка писем. */
    onBack: () -> Unit = {},
    /** Клик по нику — по умолчанию окно профиля в игре. */
    onUserClick: (nick: String) -> Unit = { nick -> game.js("showUserInfo(${JSONObject.quote(nick)})") },
    /** Клик по артефакту — по умолчанию окно артефакта в игре (не больше 0 — «false»). */
    onArtifact: (Int, Int) -> Unit = { artifactId, artikulId ->
        game.js("showArtifactInfo(${if (artifactId > 0) artifactId else "false"},${if (artikulId > 0) artikulId else "false"})")
    },
    onLink: (String) -> Unit,
    /** Закрыть почту целиком. */
    onClose: () -> Unit,
) {
    // Stays null until the first successful load; later failed reloads keep the previous box on
    // screen.
    var box by remember { mutableStateOf<MBox?>(null) }
    var failed by remember { mutableStateOf(false) }
    // Null means the list is shown; the value is passed as the AnimatedContent target to
    // MailPartContent.
    var open by remember { mutableStateOf<Int?>(null) }              // письмо на чтении
    // Keyed on composeTo, so a new recipient from the caller reopens the composer and resets the
    // draft, while recompositions with the same value keep local edits.
    var writing by remember(composeTo) { mutableStateOf(composeTo != null) }    // открыт ли компоновщик
    var draft by remember(composeTo) { mutableStateOf(composeTo ?: "") }        // кому — черновик
    var sending by remember { mutableStateOf(false) }
    // Message shown under the header until it is tapped or replaced by the next one.
    var flash by remember { mutableStateOf<String?>(null) }
    /** Счётчик отправленных писем; его смена перезагружает ящик. */
    var reloadTick by remember { mutableIntStateOf(0) }

    // Runs once with reloadTick 0 and again after every increment; runCatching turns load exceptions
    // into the failed flag instead of crashing.
    LaunchedEffect(reloadTick) {
        runCatching { MailApi.load() }.onSuccess { box = it; failed = false }
            .onFailure { if (box == null) failed = true }
    }

    /** Системное «назад»: из компоновщика и из письма — на шаг назад,
     * из списка — onBack. */
    BackHandler(enabled = true) {
        // The composer is checked before the open letter, so a reply composer closes first and the
        // letter behind it stays open.
        when {
            writing -> writing = false
            open != null -> open = null
            else -> onBack()
        }
    }

    // Непрозрачный фон; пустой clickable не пускает касания к экрану под почтой.
    Box(
        Modifier.fillMaxSize().background(WinTheme.bgBot)
            .clickable(indication = null, interactionSource = remember { MutableInteractionSource() }) {},
    ) {
        Column(
            Modifier.fillMaxSize()
                .background(WinTheme.bgBrush)
                .systemBarsPadding(),
        ) {
            Box(Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 4.dp)) {
                // The arrow appears only when there is a step to go back or the list itself may
                // exit.
                if (writing || open != null || backClosesModal) IconButton(onClick = {
                    when {
                        writing -> writing = false
                        open != null -> open = null
                        else -> onBack()
                    }
                }, Modifier.align(Alignment.CenterStart)) {
                    Text("←", color = LD.gold, fontSize = 22.sp)
                }
                Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                    // Тонкие золотые линии по бокам заголовка.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.width(24.dp).height(2.dp).background(
                            Brush.horizontalGradient(listOf(Color.Transparent, LD.gold))))
                        Text(if (writing) "НОВОЕ ПИСЬМО" else "ПОЧТА",
                            Modifier.padding(horizontal = 10.dp),
                            color = WinTheme.goldTitle, fontSize = 20.sp,
                            fontWeight = FontWeight.Bold, fontFamily = FontFamily.Serif, letterSpacing = 2.sp,
                            style = TextStyle(shadow = Shadow(Color(0x99FFC860), blurRadius = 16f)))
                        Box(Modifier.width(24.dp).height(2.dp).background(
                            Brush.horizontalGradient(listOf(LD.gold, Color.Transparent))))
                    }
                    // The counter is hidden while composing and until the first load succeeds.
                    if (!writing) box?.let {
                        Text("Писем: ${it.count} из ${it.max}",
                            color = LD.dim, fontSize = 11.sp)
                    }
                }
                // Закрыть почту целиком.
                IconButton(onClick = onClose, Modifier.align(Alignment.CenterEnd)) {
                    Text("✕", color = LD.gold, fontSize = 20.sp)
                }
            }

            // Полоса баланса над содержимым, если он есть.
            box?.balance?.takeIf { it.isNotEmpty() }?.let { WinBalanceBar(it) }

            // Only MailPartContent toggles this through onSending; the composer path does not set
            // it.
            if (sending) LinearProgressIndicator(Modifier.fillMaxWidth(), color = LD.gold, trackColor = Color.Transparent)
            flash?.let {
                Text(it, Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 4.dp)
                    .clip(RoundedCornerShape(10.dp)).background(Color(0x664A2A18))
                    .clickable { flash = null }.padding(10.dp), color = LD.text, fontSize = 13.sp)
            }

            if (writing) {
                // draft is passed as the recipient; the callback's message becomes the flash text.
                MailComposeView(draft) { msg ->
                    // Отправлено: закрыть компоновщик, показать ответ, перезагрузить ящик.
                    writing = false; flash = msg
                    // Incrementing the key restarts the LaunchedEffect, which reloads the mailbox.
                    reloadTick += 1
                }
            } else {
                // Copied into a local val so the null check below smart-casts; the delegated box
                // property cannot be smart-cast.
                val loadedBox = box
                // weight takes the remaining column height, keeping the new-letter button pinned
                // to the bottom.
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    if (loadedBox == null) {
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            // The error text appears only if no mailbox was ever loaded; otherwise
                            // a spinner shows while loading.
                            if (failed) Text("Не удалось загрузить почту", color = LD.dim)
                            else CircularProgressIndicator(color = LD.gold)
                        }
                    } else AnimatedContent(open, label = "mail",
                        transitionSpec = {
                            // В письмо — въезжает сбоку и проявляется; обратно —
                            // уезжает в сторону и гаснет.
                            if (targetState != null) {
                                // Opening a letter slides it in from a third of the width, for
                                // example 360 px on a 1080 px wide box, while the list simply
                                // fades out.
                                slideInHorizontally(tween(220)) { it / 3 } + fadeIn(tween(180)) togetherWith
                                    fadeOut(tween(130))
                            } else {
                                // Going back reverses the roles: the list fades in while the
                                // letter slides a third to the side and fades.
                                fadeIn(tween(180)) togetherWith
                                    slideOutHorizontally(tween(200)) { it / 3 } + fadeOut(tween(150))
                            }
                        }) { target ->
                        Box {
                            // onReply presets the recipient and opens the composer; onDone closes
                            // the letter, shows the server message and triggers a reload.
                            MailPartContent(loadedBox, target, game, onUserClick, onArtifact, onLink,
                                onOpen = { open = it },
                                onReply = { to -> draft = to; writing = true },
                                onSending = { sending = it },
                                onDone = { msg -> open = null; flash = msg; reloadTick += 1 })
                        }
                    }
                }
                // The new-letter button is shown only on the list, not while reading a letter.
                if (open == null) {
                    // Под списком — кнопка нового письма.
                    Box(Modifier.fillMaxWidth().padding(14.dp)) {
                        // Clears any recipient left from an earlier reply so the composer opens
                        // blank.
                        GoldButton("Написать письмо", { draft = ""; writing = true }, Modifier.fillMaxWidth())
                    }
                }
            }
        }
    }
}


/**
 * Список писем или открытое письмо: mailLetterPane на своих состояниях, чьи перемены уходят
 * экрану почты через onOpen, onReply, onSending и onDone.
 */
@Composable
private fun AnimatedContentScope.MailPartContent(
    box: MBox, target: Int?, game: GameWeb,
    onUserClick: (String) -> Unit, onArtifact: (Int, Int) -> Unit, onLink: (String) -> Unit,
    onOpen: (Int?) -> Unit, onReply: (String) -> Unit, onSending: (Boolean) -> Unit, onDone: (String?) -> Unit,
) {
    val composeTo = remember { mutableStateOf("") }
    val compose = remember { mutableStateOf(false) }
    val openId = remember { mutableStateOf(target) }
    val tick = remember { mutableIntStateOf(0) }
    val busy = remember { mutableStateOf(false) }
    val note = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(openId.value) { if (openId.value != target) { onOpen(openId.value); openId.value = target } }
    LaunchedEffect(compose.value) { if (compose.value) { onReply(composeTo.value); compose.value = false } }
    LaunchedEffect(busy.value) { onSending(busy.value) }
    // In the list the tick only says a letter was marked read; in a letter it ends an action.
    LaunchedEffect(tick.intValue) { if (tick.intValue > 0 && target != null) onDone(note.value) }
    mailLetterPane(box, game, onUserClick, onArtifact, onLink, composeTo, compose, openId, tick, busy, note)(target)
}


/*
 * Holds thin accessors over Compose state for the mail screen, a runner that allows one game call
 * at a time, and two back handlers. act sets busy before the call and clears it in the
 * callback, so later calls are dropped until the first returns.
 */
// Readers and writers for the mail screen's remembered state.
private fun getMailBox(state: MutableState<MBox>): MBox = state.value

private fun isDialogOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setDialogOpen(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

private fun getOpenLetter(state: MutableState<Int?>): Int? = state.value

private fun isMenuOpen(state: MutableState<Boolean>): Boolean = state.value

internal fun setMenuOpen(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

private fun getInputText(state: MutableState<String?>): String? = state.value

internal fun isBusy(state: MutableState<Boolean>): Boolean = state.value

private fun setBusy(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

private fun getRespMsg(state: MutableState<String?>): String? = state.value

internal fun getReloadTick(state: MutableIntState): Int = state.value

// Runs one game call at a time (ignored while busy). The call's error is shown in respMsg;
// on success errorPrefix is shown instead and onClear runs. The reload counter is bumped either way.
internal fun GameWeb.act(
    busy: MutableState<Boolean>, respMsg: MutableState<String?>, reload: MutableIntState, call: String,
    errorPrefix: String? = null, onClear: () -> Unit = {},
) {
    // A call made while busy is dropped, not queued.
    if (busy.value) return
    busy.value = true
    // Clears the last message so it is not shown while the call is pending.
    respMsg.value = null
    gameCall(call) { error ->
        busy.value = false
        // With no error, errorPrefix is shown, and the default null leaves the message empty.
        respMsg.value = error ?: errorPrefix
        if (error == null) onClear()
        // Re-read the letters after every call.
        reload.value += 1
    }
}

// Back press: close the menu first, then the open letter, then leave the screen.
private fun onMailBack(inDrawer: Boolean, onBack: () -> Unit, onTop: () -> Unit, menuOpen: MutableState<Boolean>, openLetter: MutableState<Int?>) {
    // Each press undoes one step: with the menu open and letter 3 open, the first press closes the
    // menu, the second clears the letter and the third exits.
    if (menuOpen.value) menuOpen.value = false
    else if (openLetter.value != null) openLetter.value = null
    else if (inDrawer) onBack() else onTop()
}

/**
 * Unwinds in the same order as onMailBack, but always exits through onTop.
 */
private fun onMailTopBack(onTop: () -> Unit, menuOpen: MutableState<Boolean>, openLetter: MutableState<Int?>) {
    if (menuOpen.value) menuOpen.value = false
    else if (openLetter.value != null) openLetter.value = null
    else onTop()
}


/*
 * Lets the user write a mail letter with an optional coin amount, a cash-on-delivery switch and
 * one item from the bag, then send it. The bag is fetched once from the compose endpoint when the
 * screen first appears, and it feeds both the attach button and the picker sheet. The letter
 * fields live in remembered states that are created here. Those same state objects are handed to
 * send and to BagRow, so changes made there show up in this layout.
 */
// Compose screen: holds the letter state, loads the bag, and lays out the fields, the payment
// options, the picked item, the send button and the item picker sheet.
@Composable
private fun ColumnScope.MailComposeView(
    initialTo: String,
    onSent: (String) -> Unit,
) {
    // Only this state is keyed on initialTo, so a new initialTo starts a fresh nick holding
    // that value. The other states keep their values across recompositions.
    val nick = remember(initialTo) { mutableStateOf(initialTo) }
    val subject = remember { mutableStateOf("") }
    val text = remember { mutableStateOf("") }
    val moneyStrState = remember { mutableStateOf("") }
    // Each field keeps the raw state object next to its delegated var. The var is for reading and
    // writing in this layout, and the object is what send and BagRow receive so they can change
    // the same value.
    var moneyStr by moneyStrState
    val codState = remember { mutableStateOf(false) }
    var cod by codState
    var bag by remember { mutableStateOf(emptyList<JSONObject>()) }
    val pickedState = remember { mutableStateOf<JSONObject?>(null) }
    var picked by pickedState
    val pickedCntState = remember { mutableIntStateOf(1) }
    var pickedCnt by pickedCntState
    val pickOpenState = remember { mutableStateOf(false) }
    var pickOpen by pickOpenState
    // The busy flag of the send: starts false and is never set in this function; sendMail holds it
    // true while the letter is on its way, and the send button shows its spinner then.
    val sendBusyState = remember { mutableStateOf(false) }
    val sendBusy by sendBusyState
    val bannerState = remember { mutableStateOf<String?>(null) }
    var banner by bannerState
    val scope = rememberCoroutineScope()

    // The Unit key makes this run once when the screen enters composition. If the request throws,
    // runCatching swallows the error and bag stays empty, which disables the attach button.
    LaunchedEffect(Unit) {
        runCatching { Net.getJson("/api/m/mail.php?mode=compose") }.onSuccess { j ->
            val arr = j.optJSONArray("bag") ?: JSONArray()
            // mapNotNull drops entries that are not JSON objects. For example, an array of three
            // with one null entry gives a bag of two.
            bag = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
        }
    }

    Box(
        modifier = Modifier
            .weight(1f)
            .fillMaxWidth(),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The banner shows only while bannerState holds a message, and dismissing it clears
            // the state to null. sendMail puts only its errors there.
            banner?.let { m -> WinBanner(m, ok = false, onDismiss = { banner = null }) }

            WinCard {
                MailFormFields(nick, subject, text)(this)
            }

            WinCard {
                WinSectionHeader("Вложение и оплата")
                Spacer(Modifier.height(6.dp))
                Text("Монеты (в золоте, например 1.50)", color = LD.dim, fontSize = 12.sp)
                Spacer(Modifier.height(4.dp))
                // The amount is kept as the typed text, with no parsing here, and the whole string
                // goes to send.
                WinTextField(moneyStr, { moneyStr = it }, "0", keyboard = KeyboardType.Decimal)
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Наложенный платёж", color = LD.text, fontSize = 14.sp, modifier = Modifier.weight(1f))
                    Switch(
                        checked = cod,
                        onCheckedChange = { cod = it },
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = LD.ink,
                            checkedTrackColor = LD.gold,
                        ),
                    )
                }
                Spacer(Modifier.height(8.dp))
                // The value is copied to a local because a delegated var cannot be smart-cast to
                // non-null.
                val pk = picked
                if (pk != null) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        WinIcon(str(pk, "img"), str(pk, "color"), 44.dp, pickedCnt)
                        Spacer(Modifier.width(10.dp))
                        Column(Modifier.weight(1f)) {
                            Text(str(pk, "title"), color = winQColor(str(pk, "color")), fontSize = 13.sp, fontWeight = FontWeight.Bold)
                            // A missing cnt counts as 1. The stepper appears only when more than
                            // one can be sent. For example, cnt 5 lets pickedCnt range from 1 to
                            // 5.
                            val maxCnt = pk.optInt("cnt", 1)
                            if (maxCnt > 1) {
                                Spacer(Modifier.height(4.dp))
                                WinStepper(pickedCnt, 1, maxCnt) { pickedCnt = it }
                            }
                        }
                        // Removing clears only the picked item and leaves pickedCnt as it was.
                        WinOutlined(
                            label = "Убрать",
                            onClick = { picked = null },
                            height = 34.dp,
                        )
                    }
                } else {
                    // The label shows how many items the bag holds, and the button is enabled only
                    // when there is at least one.
                    WinOutlined(
                        label = "Прикрепить предмет из рюкзака (${bag.size})",
                        onClick = { pickOpen = true },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = bag.isNotEmpty(),
                    )
                }
            }

            GoldButton(
                text = "Отправить письмо",
                onClick = {
                    sendMail(scope, sendBusyState, nick, bannerState, subject, text, moneyStrState, codState, pickedState, pickedCntState, onSent)
                },
                modifier = Modifier.fillMaxWidth(),
                busy = sendBusy,
            )
        }

        // Because this is the Box's last child, the sheet is drawn over the scrolling form while
        // it is open.
        WinSheet(open = pickOpen, onDismiss = { pickOpen = false }) {
            Text(
                "Выберите предмет",
                color = WinTheme.goldTitle,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Serif,
            )
            Spacer(Modifier.height(10.dp))
            LazyColumn(
                modifier = Modifier.heightIn(max = 360.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Lazy list keys must be unique among the items. Any item without an id gets key 0
                // from optInt.
                val cell = MailItemContent(bag, pickedState, pickedCntState, pickOpenState)
                items(bag.size, MailItemKeyAt({ it.optInt("id") }, bag), MailItemContentTypeAt(MailNullContentType, bag)) { cell(this, it) }
            }
        }
    }
}


/*
 * Backs the mail screen with thin accessors over Compose state holders, a letter list, and a send
 * action. The recipient nick, subject, text, money, cash-on-delivery flag, picked JSON item and
 * its count live in separate MutableState or MutableIntState holders. sendMail reads them through
 * the accessors, posts a form from a coroutine and reports the outcome. It uses the busy and error
 * holders to block repeat sends and to show messages.
 */
/**
 * Each accessor reads or writes the holder's value as is, with no checks, so callers do any
 * trimming or parsing.
 */
fun setNick(s: MutableState<String>, v: String) {
    s.value = v
}

fun getNick(s: MutableState<String>): String =
    s.value

fun getSubject(s: MutableState<String>): String =
    s.value

fun setSubject(s: MutableState<String>, v: String) {
    s.value = v
}

fun setText(s: MutableState<String>, v: String) {
    s.value = v
}

fun getText(s: MutableState<String>): String =
    s.value

fun setMoney(s: MutableState<String>, v: String) {
    s.value = v
}

fun getMoney(s: MutableState<String>): String =
    s.value

fun getCod(s: MutableState<Boolean>): Boolean =
    s.value

fun setCod(s: MutableState<Boolean>, v: Boolean) {
    s.value = v
}

fun getJsonList(s: MutableState<List<JSONObject>>): List<JSONObject> =
    s.value

fun setJsonObject(s: MutableState<JSONObject?>, v: JSONObject) {
    s.value = v
}

fun getPicked(s: MutableState<JSONObject?>): JSONObject? =
    s.value

/**
 * Uses intValue, the unboxed accessor of MutableIntState.
 */
fun setPickedCount(i: MutableIntState, v: Int) {
    i.intValue = v
}

fun getPickedCount(i: MutableIntState): Int =
    i.intValue

fun getChecked(s: MutableState<Boolean>): Boolean =
    s.value

fun setChecked(s: MutableState<Boolean>, v: Boolean) {
    s.value = v
}

/**
 * Private to this file, where sendMail uses them to show messages.
 */
private fun getError(s: MutableState<String?>): String? =
    s.value

private fun setError(s: MutableState<String?>, v: String?) {
    s.value = v
}

@Composable
internal fun LetterList(box: MBox, onClick: (MLetter) -> Unit) {
    // With no letters, a centered placeholder is shown and the early return keeps the LazyColumn
    // out of composition.
    if (box.letters.isEmpty()) {
        Column(
            Modifier.fillMaxSize().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center,
        ) {
            Text("✉", color = LD.gold.copy(alpha = 0.5f), fontSize = 56.sp)
            Text("Писем нет", color = LD.text, fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Serif)
            Text("Здесь появятся письма игроков, посылки и системные сообщения", color = LD.dim, fontSize = 13.sp,
                modifier = Modifier.padding(top = 4.dp))
        }
        return
    }
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Rows are keyed by letter id, so each row keeps its state when the list changes;
        // LazyColumn rejects duplicate keys, so ids must be unique.
        val cell = LetterItemContent(box.letters, onClick)
        items(box.letters.size, { box.letters[it].id }, MailLetterContentTypeAt(MailLetterNullContentType, box.letters)) { cell(this, it) }
    }
}

private fun sendMail(
    scope: CoroutineScope, busy: MutableState<Boolean>,
    nick: MutableState<String>, err: MutableState<String?>, subject: MutableState<String>, text: MutableState<String>, money: MutableState<String>, cod: MutableState<Boolean>,
    picked: MutableState<JSONObject?>, pickedCount: MutableIntState,
    onSent: (String) -> Unit,
) {
    // A send that starts while busy is ignored.
    if (isBusy(busy)) return
    val n = getNick(nick).trim()
    // A blank or whitespace-only nick sets an error and never launches a request.
    if (n.isEmpty()) { setError(err, "Укажите ник получателя"); return }
    scope.launch {
        // Clears any earlier error before the new attempt.
        setBusy(busy, true); setError(err, null)
        // Money swaps commas for dots before parsing: "12,5" is sent as "12.5" and "10" as "10.0",
        // while empty or unparsable input is sent as "0".
        val p = mutableMapOf(
            "action" to "send", "nick" to n,
            "subject" to getSubject(subject).trim(), "text" to getText(text).trim(),
            "money" to (getMoney(money).replace(',', '.').toDoubleOrNull()?.toString() ?: "0"),
            "cod" to if (getCod(cod)) "1" else "0",
        )
        // The artifact fields are added only when an item is picked: its id, or 0 when the field
        // is absent, plus the picked count as n.
        getPicked(picked)?.let { art -> p["artifact_id"] = art.optInt("id").toString(); p["n"] = getPickedCount(pickedCount).toString() }
        // runCatching covers both the request and the JSON parsing of the body, so network errors
        // and malformed replies both end in onFailure. Success needs an "ok" flag that is true.
        runCatching { JSONObject(Net.postForm("/api/m/mail.php", p).second) }
            .onSuccess { j ->
                if (j.optBoolean("ok")) onSent(jsonMsg(j) ?: "Письмо отправлено!")
                else setError(err, jsonErr(j) ?: "Не удалось отправить письмо")
            }
            .onFailure { setError(err, it.message ?: "Ошибка сети") }
        // Busy is cleared after success, server error and failure alike, because runCatching has
        // already caught any exception.
        setBusy(busy, false)
    }
}


/*
 * Renders one mail letter as a scrollable parchment card, with an optional attachment panel below
 * it and a pinned bar of action buttons at the bottom. The letter's flags pick the layout. The
 * system flag hides the sender link, Reply and Return. The cod flag swaps Take for Pay. The item
 * and money fields decide whether an attachment panel and take buttons appear. Every user action
 * goes out through the callbacks. The only state kept here is whether the delete confirmation
 * dialog is open.
 */
/** Просмотр одного письма с вложением и кнопками действий. */
@Composable
fun LetterView(
    l: MLetter,
    enabled: Boolean,
    onSenderClick: (String) -> Unit,
    onItemClick: (Int, Int) -> Unit,
    onHtmlLink: (String) -> Unit,
    onDecide: (remove: Boolean) -> Unit,
    onPay: () -> Unit,
    onBack: () -> Unit,
    onDelete: () -> Unit,
    onReply: () -> Unit,
) {
    // Set only by the Delete button; cleared by every dialog exit, so the dialog closes before
    // onDelete runs.
    var confirmDel by remember { mutableStateOf(false) }

    // The scrolling column takes weight(1f), so it gets whatever height the button bar leaves over
    // and the buttons stay visible however long the letter is.
    Column(Modifier.fillMaxSize()) {
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 14.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The letter card holds subject, sender line, body and retention text; the attachment
            // is drawn as a separate card after it.
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(Brush.verticalGradient(listOf(Color(0xFFFFF4D6), Color(0xFFEBD49A))))
                    .border(2.dp, Color(0xFF9A6A22), RoundedCornerShape(16.dp)),
            ) {
                // Заголовок темы
                Box(
                    Modifier
                        .fillMaxWidth()
                        .background(WinTheme.crimsonBrush)
                        .padding(horizontal = 14.dp, vertical = 9.dp),
                ) {
                    // A blank or whitespace-only subject shows a placeholder instead of an empty
                    // header bar.
                    Text(l.subject.ifBlank { "Без темы" }, color = WinTheme.goldLight, fontSize = 17.sp,
                        fontWeight = FontWeight.Bold, fontFamily = FontFamily.Serif)
                }

                // Отправитель + дата
                Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    // System letters get a fixed label with no level; other letters show sender
                    // name and level.
                    Text(
                        if (l.system) "Системное сообщение" else "От: ${l.from} [${l.fromLevel}]",
                        modifier = Modifier.weight(1f).let {
                            // The click handler is attached only for non-system letters, so the
                            // sender callback never fires for a system message.
                            if (l.system) it else it.clickable { onSenderClick(l.from) }
                        },
                        color = Color(0xFF6E4A1C), fontSize = 13.sp, fontWeight = FontWeight.Bold,
                    )
                    // l.time is treated as seconds and multiplied by 1000 to get the milliseconds
                    // Date expects, e.g. 1_700_000_000 becomes 1_700_000_000_000.
                    Text(dateFmt.format(Date(l.time * 1000)), color = Color(0xFF8A6A40), fontSize = 12.sp)
                }
                // A 1dp divider in a translucent shade of the card's border colour.
                Box(Modifier.fillMaxWidth().height(1.dp).background(Color(0x559A6A22)))

                // Тело письма
                Box(Modifier.padding(14.dp)) {
                    // A blank body is replaced by a small italic HTML snippet, so RichText always
                    // gets markup; links in the body go to onHtmlLink.
                    RichText(if (l.html.isBlank()) "<i>Письмо без текста</i>" else l.html, Color(0xFF2E1F0E), onHtmlLink)
                }
                // l.rest is shown as given, without any formatting.
                Text("Хранится ещё: ${l.rest}", color = Color(0xFF8A6A40), fontSize = 11.sp,
                    modifier = Modifier.padding(start = 14.dp, bottom = 10.dp))
            }

            // Вложение
            if (l.item != null || l.money != null) {
                // Shown when either an item or money is attached; a letter can carry both, and
                // then both rows appear.
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .background(Brush.verticalGradient(listOf(Color(0xFF2E2216), Color(0xFF221710))))
                        .border(1.dp, WinTheme.cardBorder, RoundedCornerShape(16.dp)),
                ) {
                    Box(Modifier.fillMaxWidth()
                            .background(WinTheme.crimsonBrush)
                            .padding(horizontal = 0.dp, vertical = 8.dp), contentAlignment = Alignment.Center) {
                            // Cash-on-delivery letters get a different heading, since the
                            // attachment has to be paid for before it can be taken.
                            Text(
                                if (l.cod) "Посылка с наложенным платежом" else "Вложение",
                                color = WinTheme.goldLight, fontSize = 15.sp,
                                fontWeight = FontWeight.Bold, fontFamily = FontFamily.Serif,
                            )
                    }
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    l.item?.let { item ->
                        val rarity = winQColor(item.color)
                        // The rarity colour from winQColor is used three times: a 70% alpha row
                        // border, a full-strength frame round the icon, and the title colour.
                        // Tapping the row passes both item.artifactId and item.artikulId.
                        Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                                .background(Color(0x40000000))
                                .border(1.dp, rarity.copy(alpha = 0.7f), RoundedCornerShape(12.dp))
                                .clickable { onItemClick(item.artifactId, item.artikulId) }.padding(8.dp),
                            verticalAlignment = Alignment.CenterVertically) {
                            Box(Modifier.size(56.dp).clip(RoundedCornerShape(10.dp))
                                    .background(Brush.radialGradient(listOf(Color(0xFF4A3520), Color(0xFF140E08))))
                                    .border(1.5.dp, rarity, RoundedCornerShape(10.dp)),
                                contentAlignment = Alignment.Center) {
                                // With an empty img string, the 56dp frame is drawn with nothing
                                // inside it.
                                if (item.img.isNotEmpty()) GameImg(item.img, Modifier.size(50.dp))
                            }
                            Spacer(Modifier.width(10.dp))
                            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                                // Long titles wrap to at most two lines and then end in an
                                // ellipsis, so the count line stays in view.
                                Text(item.title, color = rarity, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                                    overflow = TextOverflow.Ellipsis, maxLines = 2)
                                Text("× ${item.cnt}", color = LD.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                    // For a cod letter the first line is the payment sum. A second, orange line
                    // adds the amount to pay including commission, taken from payCoins and pay
                    // rather than coins and amount.
                    l.money?.let { m ->
                        MoneyLine(if (l.cod) "Сумма платежа" else "Деньги", m.coins, m.amount, m.img)
                        if (l.cod) MoneyLine("К оплате (с комиссией)", m.payCoins, m.pay, m.img, Color(0xFFFF9E52))
                    }
                    }
                }
            }
        }

        // Кнопки действий
        val hasAccept = !l.cod && (l.item != null || l.money != null)
        // hasAccept needs an attachment and no cod, so it and the l.cod branch never both hold. A
        // letter with neither gets no first button row.
        Column(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            when {
                hasAccept -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Only the gold buttons take the enabled flag; the outlined buttons get no
                    // enabled argument.
                    GoldButton("Забрать", { onDecide(false) }, Modifier.weight(1f), enabled)
                    // onDecide(true) asks for the letter to be removed after its attachment is
                    // taken; plain Take passes false.
                    MailOutlined("Забрать и удалить", Modifier.weight(1f)) { onDecide(true) }
                }
                l.cod -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    GoldButton("Оплатить", onPay, Modifier.weight(1f), enabled)
                    // A system cod letter offers only Pay, with no Return.
                    if (!l.system) MailOutlined("Вернуть", Modifier.weight(1f), false, onBack)
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Example: a system letter holding money but no cod shows Take and
                // Take-and-delete, with no Reply and no Delete.
                if (!l.system) MailOutlined("Ответить", Modifier.weight(1f), false, onReply)
                // Delete appears only on letters with nothing to take or pay. It opens the
                // confirmation dialog instead of calling onDelete directly.
                if (!hasAccept && !l.cod) MailOutlined("Удалить", Modifier.weight(1f), true) { confirmDel = true }
            }
        }
    }

    // Подтверждение удаления
    if (confirmDel) {
        // Outside taps and the dismiss button only close the dialog. The confirm button closes it
        // and then calls onDelete. The question quotes the raw subject, not the blank-subject
        // placeholder.
        AlertDialog(
            onDismissRequest = { confirmDel = false },
            confirmButton = {
                TextButton(onClick = { confirmDel = false; onDelete() }) { Text("Удалить", color = LD.gold) }
            },
            dismissButton = { TextButton(onClick = { confirmDel = false }) { Text("Отмена", color = LD.dim) } },
            text = { Text("Удалить письмо «${l.subject}»?", color = LD.text, fontSize = 16.sp) },
            containerColor = LD.panel,
        )
    }
}


/*
 * Provides an outlined button for the mail screen, plus one-line setters that write into Compose
 * state holders. MailOutlined forwards its arguments to WinOutlined. The setters replace a state's
 * value, so each call triggers recomposition of whatever reads that state.
 */
/**
 * Always passes a fixed 44.dp height, and hands danger on to WinOutlined. If danger is left out,
 * it is false.
 */
@Composable
private fun MailOutlined(
    label: String,
    modifier: Modifier,
    danger: Boolean = false,
    onClick: () -> Unit,
) {
    WinOutlined(label, onClick, modifier, danger, height = 44.dp)
}

/**
 * Each setter overwrites the whole value. Lists and JSON objects are stored by reference, not
 * merged.
 */
private fun mailScreenSetBox(state: MutableState<MBox>, box: MBox) {
    state.value = box
}

internal fun mailScreenSetIndex(state: MutableState<Int?>, v: Int?) {
    state.value = v
}

internal fun mailScreenSetQuery(state: MutableState<String>, s: String) {
    state.value = s
}

private fun mailScreenSetTitle(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun mailScreenSetCount(state: MutableIntState, i: Int) {
    state.intValue = i
}

internal fun mailComposeSetText1(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun mailComposeSetText2(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun mailComposeSetText3(state: MutableState<String>, s: String) {
    state.value = s
}

private fun mailComposeSetText4(state: MutableState<String>, s: String) {
    state.value = s
}

private fun mailComposeSetLetters(state: MutableState<List<JSONObject>>, list: List<JSONObject>) {
    state.value = list
}

internal fun mailComposeSetJson(state: MutableState<JSONObject>, v: JSONObject) {
    state.value = v
}

internal fun mailComposeSetInt(state: MutableIntState, i: Int) {
    state.intValue = i
}

private fun mailComposeSetText5(state: MutableState<String>, s: String) {
    state.value = s
}
