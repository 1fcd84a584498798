/*
 * Tests the chat window: sending to the general and clan channels, errors, private messages and
 * the online list. waitMessage checks for a message while ignoring the input line, and sent()
 * lists the chat_send requests the server logged. asMira acts as a second player over plain HTTP
 * against the same server, so the app sees changes it did not make.
 */
package ru.bradatro.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performTextInput
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Test

class ChatTest : AppTest() {
    private fun openChat() { signIn(); waitText("Ратибор"); tap("Меню"); tap("Чат"); waitText("Кто в игре") }

    /** A message row (not the input line) shows the text. */
    private fun waitMessage(text: String) = rule.waitUntil(15_000) {
        // Excluding nodes with a set-text action keeps text still in the input line from counting
        // as a message.
        rule.onAllNodes(hasText(text, substring = true) and !hasSetTextAction(), true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * The log is read while holding the server's lock.
     */
    private fun sent() = synchronized(stand.server) { stand.server.log.filter { it.path == "/api/m/chat_send.php" } }

    @Test fun sentMessageAppearsInTheChat() {
        openChat()
        waitMessage("Всем привет")
        type("Сообщение: Общий", "Иду в лес")
        tap("Отправить")
        waitMessage("Иду в лес")
        // channel_talk 1 goes with the general channel here, and 4 with the clan below.
        assertEquals(mapOf("msg_text" to "Иду в лес", "channel_talk" to "1"), sent().single().form)
    }

    @Test fun anEmptyMessageShowsTheErrorAndTheClanLeaderWritesToTheClan() {
        openChat()
        tap("Отправить")
        waitText("Пустое сообщение")
        tap("Клан")
        type("Сообщение: Клан", "Сбор у замка")
        tap("Отправить")
        waitMessage("Сбор у замка")
        assertEquals(mapOf("msg_text" to "Сбор у замка", "channel_talk" to "4"), sent().last().form)
    }

    @Test fun aPlayerWhoLeftTheClanCannotWriteToItsChannel() {
        // Mira leaves her clan before signing in, so her clan tab opens but sending is refused.
        asMira("/api/m/clan.php", "action" to "leave")
        signIn("mira@bradatro.test", "mira123"); waitText("Мирослава"); tap("Меню"); tap("Чат")
        tap("Клан")
        type("Сообщение: Клан", "Сбор у замка")
        tap("Отправить")
        waitText("Вы не состоите в клане")
    }

    /** Another player (Мирослава) signs in on the site and posts there. */
    private fun asMira(path: String, vararg form: Pair<String, String>) {
        val base = stand.prefs().getString("server", "")!!
        val http = OkHttpClient()
        fun post(path: String, cookie: String, vararg kv: Pair<String, String>) = http.newCall(Request.Builder()
            .url(base + path).header("Cookie", cookie)
            .post(FormBody.Builder().apply { kv.forEach { add(it.first, it.second) } }.build()).build()).execute()
        // Logs in with an empty cookie and keeps only the part of Set-Cookie before the first ';';
        // !! fails if no cookie comes back.
        val sid = post("/login.php", "", "email" to "mira@bradatro.test", "passwd" to "mira123")
            .use { it.header("Set-Cookie")!!.substringBefore(';') }
        // close() releases the response.
        post(path, sid, *form).close()
    }

    @Test fun privateMessageFromAnotherPlayerShowsAndCountsAsUnread() {
        openChat()
        waitMessage("Загляни на площадь")
        tap("Закрыть")
        asMira("/api/m/chat_send.php", "msg_text" to "private [Ратибор] Жду у ворот", "channel_talk" to "1")
        tap("Меню")
        // Waits for any "1" to appear, the unread count shown after the menu opens.
        rule.waitUntil(15_000) { rule.onAllNodes(hasText("1"), true).fetchSemanticsNodes().isNotEmpty() }
        tap("Чат"); tap("Приват")
        waitMessage("Жду у ворот")
        waitText("→ Ратибор")
    }

    @Test fun onlineListShowsPlayersHereAndElsewhere() {
        openChat()
        tap("Кто в игре")
        waitText("Велимир [14]")
        waitText("В других локациях")
        waitText("Добрава [7]")
        waitText("Лесная опушка")
    }

    @Test fun privateFromAPlayerRowOpensTheChatAddressedToThatNick() {
        openChat()
        tap("Кто в игре")
        waitText("Велимир [14]")
        tap("Приват")
        waitText("private [Велимир]")
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextInput("иду")
        tap("Отправить")
        waitText("→ Велимир")
        // The nick prefix filled in from the row is sent as part of the message text.
        assertEquals("private [Велимир] иду", sent().single().form["msg_text"])
    }
}
