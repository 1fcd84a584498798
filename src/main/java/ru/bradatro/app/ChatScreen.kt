/*
 * The chat. ChatFeed keeps the messages while the hero is signed in: it resumes from the saved
 * buffer, then polls for newer ones, counts those from others that come while the chat is closed
 * and pings on a new private message. ChatScreen shows them by channel, sends the input line to
 * the chosen channel (or Общий when that one can't talk), offers the smileys and leads to the
 * players online. MsgRow draws one message; a tap on it or on the nick addresses the sender.
 */
package ru.bradatro.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Face
import androidx.compose.material.icons.filled.People
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The chat as the signed-in shell keeps it, open or not. */
class ChatFeed {
    private var after = 0
    // The poll and the fetch after a send must not both ask from the same msg_id.
    private val lock = Mutex()
    var msgs by mutableStateOf(emptyList<ChatMsg>()); private set
    var unread by mutableIntStateOf(0)
    /** True while the chat is on screen: what arrives then is read. */
    var open = false
    /** The input line; it stays while the chat is closed, so a private chat can be addressed from outside. */
    val field = mutableStateOf("")
    /** Bumped to ask the input for focus. */
    val focusAsk = mutableIntStateOf(0)

    init { Api.chatSaved()?.let { (id, list) -> after = id; msgs = list } }

    /** Fetches what is newer than the last message seen. */
    suspend fun pull(me: Me?) = lock.withLock {
        runCatching { Api.chat(after) }.onSuccess { (id, list) ->
            after = id
            msgs = (msgs + list).takeLast(150)
            val others = list.filter { it.userId != me?.id }
            if (!open) unread += others.size
            if (others.any { it.priv }) Sfx.pm()
        }
    }
}

@Composable
fun ChatScreen(feed: ChatFeed, me: Me?, onLink: (String) -> Unit, onOnline: () -> Unit, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    var chan by remember { mutableStateOf(Chan.ALL) }
    var err by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var smiles by remember { mutableStateOf(Api.smilesSaved() ?: emptyList()) }
    var smileOpen by remember { mutableStateOf(false) }
    var field by feed.field
    var input by remember { mutableStateOf(TextFieldValue()) }
    val focus = remember { FocusRequester() }
    val list = rememberLazyListState()
    // What is on screen counts as read, and stays so while the chat is open.
    DisposableEffect(Unit) { feed.open = true; feed.unread = 0; onDispose { feed.open = false } }
    LaunchedEffect(Unit) { runCatching { Api.smiles() }.onSuccess { smiles = it } }
    LaunchedEffect(feed.focusAsk.intValue) { if (feed.focusAsk.intValue > 0) runCatching { focus.requestFocus() } }
    val shown = feed.msgs.filter { chan == Chan.ALL || it.channel == chan.bit || (chan == Chan.PRIVATE && it.priv) }
    LaunchedEffect(shown.size) { if (shown.isNotEmpty()) list.scrollToItem(shown.lastIndex) }
    val talk = if (chan.canTalk) chan else Chan.AREA
    val send: () -> Unit = {
        busy = true
        scope.launch {
            err = runCatching { Api.send(field, talk.bit) }.getOrElse { "Не удалось отправить" }
            if (err == null) { field = ""; feed.pull(me) }
            busy = false
        }
    }
    Column(Modifier.fillMaxSize().background(LD.bg)) {
        Row(Modifier.fillMaxWidth().background(LD.panel).padding(start = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Чат", Modifier.weight(1f), color = LD.gold, fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Serif)
            IconButton(onClick = onOnline) { Icon(Icons.Filled.People, "Кто в игре", tint = LD.text) }
            IconButton(onClick = onClose) { Icon(Icons.Filled.Close, "Закрыть", tint = LD.text) }
        }
        WinTabs(Chan.entries.map { MTab(it.name, it.title) }, chan.name) { chan = Chan.valueOf(it) }
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), list) {
            val row = ChatScreenItemContent(shown, me, field, onLink, feed.field, feed.focusAsk)
            items(shown.size) { i -> with(row) { invoke(i) } }
        }
        err?.let { Box(Modifier.padding(horizontal = 8.dp)) { WinBanner(it, false) { err = null } } }
        if (smileOpen)
            LazyRow(contentPadding = PaddingValues(horizontal = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                items(smiles) { (tag, src) ->
                    NetImage(src, Modifier.size(34.dp).clickable { field += tag }.semantics { contentDescription = tag })
                }
            }
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton({ smileOpen = !smileOpen }) { Icon(Icons.Filled.Face, "Смайлы", tint = LD.gold) }
            // A line put in from elsewhere (a picked message, a private chat) gets the cursor at its end.
            val value = if (input.text == field) input else TextFieldValue(field, TextRange(field.length))
            OutlinedTextField(value, { input = it; field = it.text }, Modifier.weight(1f).focusRequester(focus),
                placeholder = { Text("Сообщение: ${talk.title}") }, singleLine = true, shape = RoundedCornerShape(10.dp),
                colors = winFieldColors())
            IconButton(send, enabled = !busy) { Icon(Icons.AutoMirrored.Filled.Send, "Отправить", tint = LD.gold) }
        }
    }
}

private val TIME = SimpleDateFormat("HH:mm", Locale.getDefault())

/** One message: time, channel and addressees, then the text after the sender's nick. */
@Composable
fun MsgRow(msg: ChatMsg, me: Me?, onPick: (String, String) -> Unit, onLink: (String) -> Unit) {
    val chan = if (msg.priv) Chan.PRIVATE else Chan.entries.firstOrNull { it.bit == msg.channel } ?: Chan.AREA
    // Private and urgent messages, and those addressed to the hero, stand out.
    val mark = msg.priv || msg.urgent || (me != null && me.nick in msg.to)
    Column(
        Modifier.fillMaxWidth().background(if (mark) chan.color.copy(alpha = 0.10f) else Color.Transparent)
            .clickable { onPick(msg.nick, "") }.padding(horizontal = 12.dp, vertical = 4.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(TIME.format(Date(msg.time * 1000)), color = LD.dim, fontSize = 11.sp)
            Text(chan.title, color = chan.color, fontSize = 11.sp)
            if (msg.to.isNotEmpty()) Text("→ " + msg.to.joinToString(), color = LD.dim, fontSize = 11.sp)
        }
        RichText(msg.html, chan.color, onLink, msg.nick, if (msg.nick == me?.nick) LD.gold else LD.goldHi,
            { onPick(msg.nick, "") }, msg.mobile)
    }
}
