/*
 * Renders a full-screen mail panel that loads the mailbox through MailApi.load and shows either
 * the letter list, one open letter via MailPartContent, or the MailComposeView composer. All state
 * lives in remembered variables: box holds the loaded mailbox, open holds the letter being read,
 * writing and draft drive the composer, and sending and flash show progress and a reply message.
 * Each send or finished letter action increments mailUsed, which reruns the load effect and
 * refreshes the box. Back navigation, both system and on-screen, steps back from the composer,
 * then from the letter, then leaves the list.
 */
package ru.bradatro.app

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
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

/**
 * Pattern gives the day without padding, a Russian abbreviated month name and 24-hour time.
 */
private val dateFmt = SimpleDateFormat("d MMM, HH:mm", Locale("ru"))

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
    onUserClick: (userId: String) -> Unit = { nick -> game.js("showUserInfo(${JSONObject.quote(nick)})") },
    /** Клик по артефакту — по умолчанию окно артефакта в игре (не больше 0 — «false»). */
    onArtifact: (Int, Int) -> Unit = { id1, id2 ->
        game.js("showArtifactInfo(${if (id1 > 0) id1 else "false"},${if (id2 > 0) id2 else "false"})")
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
    var mailUsed by remember { mutableIntStateOf(0) }

    // Runs once with mailUsed 0 and again after every increment; runCatching turns load exceptions
    // into the failed flag instead of crashing.
    LaunchedEffect(mailUsed) {
        runCatching { MailApi.load() }.onSuccess { box = it; failed = false }
            .onFailure { if (box == null) failed = true }
    }

    /** Системное «назад»: из компоновщика и из письма — на шаг назад,
     * из списка — onBack. */
    BackHandler(enabled = true) {
        // The composer is checked before the open letter, so a reply composer closes first and the
        // letter behind it stays open.
        when {
            // When backClosesModal is set, system back from the composer closes the whole mail,
            // unlike the on-screen arrow, which only leaves the composer.
            writing && backClosesModal -> onClose()
            writing -> writing = false
            open != null -> open = null
            else -> onBack()
        }
    }

    // Непрозрачный фон; пустой clickable не пускает касания к экрану под почтой.
    Box(
        Modifier.fillMaxSize().background(Color(0xFF150E08))
            .clickable(indication = null, interactionSource = remember { MutableInteractionSource() }) {},
    ) {
        Column(
            Modifier.fillMaxSize()
                .background(Brush.verticalGradient(listOf(Color(0xFF3B2A1A), Color(0xFF20160D), Color(0xFF150E08))))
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
                            color = Color(0xFFFFD76A), fontSize = 20.sp,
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
                    mailUsed += 1
                }
            } else {
                // Copied into a local val so the null check below smart-casts; the delegated box
                // property cannot be smart-cast.
                val idx = box
                // weight takes the remaining column height, keeping the new-letter button pinned
                // to the bottom.
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    if (idx == null) {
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
                            MailPartContent(idx, target, game, onUserClick, onArtifact, onLink,
                                onOpen = { open = it },
                                onReply = { to -> draft = to; writing = true },
                                onSending = { sending = it },
                                onDone = { msg -> open = null; flash = msg; mailUsed += 1 })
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
