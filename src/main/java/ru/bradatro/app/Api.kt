/*
 * Wraps the server's mobile JSON API as suspend functions that call Net, turn the JSON into the
 * app's data classes and give back plain values or user-facing error strings. Smileys, profile,
 * quests and chat store their responses under a key, and the matching ...Saved functions read that
 * key back so a screen can show the last data before the network answers. Chat also keeps an
 * in-memory buffer of raw messages. That buffer is written from the IO dispatcher and cleared by
 * logout, so every access is synchronized on it.
 */
package ru.bradatro.app

import android.webkit.CookieManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Запросы к мобильному API сервера и разбор ответов. */
object Api {

    suspend fun smiles(): List<Pair<String, String>> = parseSmiles(Net.getJson("/api/m/smiles.php", "smiles"))

    /**
     * Returns null both when nothing is stored under "smiles" and when the stored JSON no longer
     * parses, because runCatching turns any exception into null.
     */
    fun smilesSaved(): List<Pair<String, String>>? =
        Net.saved("smiles")?.let { runCatching { parseSmiles(it) }.getOrNull() }

    /**
     * getJSONArray and getString throw when "smiles", "tag" or "src" is missing, which fails the
     * whole list rather than skipping one entry.
     */
    private fun parseSmiles(j: JSONObject): List<Pair<String, String>> {
        val a = j.getJSONArray("smiles")
        return (0 until a.length()).map { a.getJSONObject(it).let { o -> o.getString("tag") to o.getString("src") } }
    }

    // --- party ----------------------------------------------------------------

    suspend fun party(): Party {
        // No cache key is passed here, so party data has no saved counterpart and is always
        // fetched fresh.
        val j = Net.getJson("/api/m/party.php")
        val arr = j.optJSONArray("members")
        val loot = j.optJSONArray("loot_types")
        // Missing fields fall back to opt defaults: "max" becomes 5, flags become false, ids
        // become 0 and the code becomes an empty string.
        return Party(
            j.optString("code"), j.optBoolean("can10"), j.optBoolean("in_party"), j.optBoolean("leader"),
            j.optBoolean("dungeon"), j.optInt("max", 5), j.optInt("loot_rules_id"), j.optBoolean("nochat"),
            (0 until (arr?.length() ?: 0)).map {
                // arr!! only runs when arr is non-null, because a null array gives the empty range
                // 0 until 0.
                val o = arr!!.getJSONObject(it)
                PartyMember(o.getInt("id"), o.optString("nick"), o.optInt("level"),
                    o.optBoolean("leader"), o.optBoolean("self"), o.optBoolean("in_fight"))
            },
            (0 until (loot?.length() ?: 0)).map {
                val o = loot!!.getJSONObject(it); o.getInt("id") to o.optString("title")
            },
        )
    }

    // --- login / логаут ---------------------------------------------------------

    /**
     * Вход. Возвращает null при успехе или сообщение об ошибке.
     * Ответ: {"success":true} | {"error":"..."}; если ни того ни другого нет,
     * успех проверяется запросом me().
     */
    suspend fun login(email: String, password: String): String? {
        val (code, body) = Net.postForm("/login.php?m=1",
            mapOf("m" to "1", "email" to email, "passwd" to password))
        // A body that is not valid JSON, such as an HTML page after a redirect, leaves j null and
        // sends control to the me() check below.
        val j = runCatching { JSONObject(body) }.getOrNull()
        return when {
            j != null && j.optBoolean("success") -> null
            j != null && j.has("error") -> j.optString("error")
            else -> runCatching { me() }.fold({ null }, {
                if (code in 300..399 || code == 200) "Неверный e-mail или пароль"
                else "Сервер недоступен ($code)"
            })
        }
    }

    /** Выход: чистим кэш ответов, буфер чата и cookie. */
    fun logout() {
        // Clears the saved responses first, so the ...Saved functions return nothing for the next
        // account. Then the chat buffer is cleared, and finally the session cookies are removed
        // and flushed to storage.
        Net.clearSaved()
        synchronized(chatRaw) { chatRaw.clear() }
        CookieManager.getInstance().removeAllCookies(null)
        CookieManager.getInstance().flush()
    }

    // --- me -------------------------------------------------------------------

    suspend fun me(): Me = parseMe(Net.getJson("/api/m/me.php", "me"))

    fun meSaved(): Me? = Net.saved("me")?.let { runCatching { parseMe(it) }.getOrNull() }

    private fun parseMe(j: JSONObject): Me {
        // "user", "id", "nick" and "level" are required and throw if absent. The area title is an
        // empty string when "area" is missing.
        val u = j.getJSONObject("user")
        return Me(
            u.getInt("id"), u.getString("nick"), u.getInt("level"), u.optInt("kind"),
            u.optInt("hp"), u.optInt("hp_max"), u.optInt("mp"), u.optInt("mp_max"),
            u.optDouble("money"), u.optDouble("silver"), u.optDouble("gold"),
            u.optJSONObject("area")?.optString("title") ?: "",
            u.optBoolean("in_fight"), u.optBoolean("farming"), u.optInt("mail"),
            u.optInt("fight_id"),
        )
    }

    // --- chat -----------------------------------------------------------------

    /** Сырой буфер сообщений chat.php (до 150), сохраняется в кэш и восстанавливается в chatSaved.
     *  Синхронизирован — пополняется на IO-диспетчере, а сбрасывается при выходе. */
    private val chatRaw = java.util.ArrayDeque<JSONObject>()

    /** Сообщения после msg_id = after; новые дописываются в буфер и в кэш. */
    suspend fun chat(after: Int): Pair<Int, List<ChatMsg>> {
        // after is the last msg_id already seen, so the server returns only newer messages.
        val j = Net.getJson("/api/m/chat.php?msg_id=$after")
        val result = parseChat(j, after)
        val arr = j.getJSONArray("messages")
        // The buffer and its saved copy are touched only when new messages arrive, so an empty
        // poll writes nothing.
        if (arr.length() > 0) withContext(Dispatchers.IO) { // копия и запись файла — вне UI-потока
            synchronized(chatRaw) {
                for (i in 0 until arr.length()) chatRaw.add(arr.getJSONObject(i))
                // Keeps the newest 150. For example, 140 buffered messages plus 20 new ones make
                // 160, and the 10 oldest are dropped.
                while (chatRaw.size > 150) chatRaw.removeFirst()
                // Stores the msg_id returned by parseChat, so chatSaved can give the caller an id
                // to resume polling from.
                Net.save("chat", JSONObject().put("msg_id", result.first)
                    .put("messages", JSONArray(chatRaw.toList())))
            }
        }
        return result
    }

    /** Чат из кэша; заодно восстанавливает буфер chatRaw. */
    fun chatSaved(): Pair<Int, List<ChatMsg>>? = Net.saved("chat")?.let { j ->
        runCatching {
            val arr = j.getJSONArray("messages")
            synchronized(chatRaw) {
                // The buffer is cleared before refilling so that it matches the saved copy instead
                // of duplicating messages already held in memory.
                chatRaw.clear()
                for (i in 0 until arr.length()) chatRaw.add(arr.getJSONObject(i))
            }
            // Passes 0 as after, so a saved entry without msg_id resumes polling from 0.
            parseChat(j, 0)
        }.getOrNull()
    }

    private fun parseChat(j: JSONObject, after: Int): Pair<Int, List<ChatMsg>> {
        val arr = j.getJSONArray("messages")
        val list = (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            // The recipients are reduced to their nicks, and a message without "to" gets an empty
            // list.
            val to = o.optJSONArray("to")
            ChatMsg(
                o.getInt("id"), o.optInt("type"), o.optInt("channel"), o.optLong("time"),
                o.optInt("user_id"), o.optString("nick"),
                (0 until (to?.length() ?: 0)).map { k -> to!!.getJSONObject(k).optString("nick") },
                o.optBoolean("private"), o.optBoolean("urgent"), o.optString("html"), o.optString("rich"),
                o.optBoolean("mobile"),
            )
        }
        // Falls back to the caller's after. For example, a response without msg_id after a request
        // with after = 42 keeps 42.
        return j.optInt("msg_id", after) to list
    }

    // --- онлайн ---------------------------------------------------------------

    suspend fun users(): Online {
        val j = Net.getJson("/api/m/users.php")
        // A missing array yields an empty list, so either section can be absent.
        fun list(key: String) = j.optJSONArray(key)?.let { a ->
            (0 until a.length()).map {
                val o = a.getJSONObject(it)
                Player(o.getInt("id"), o.optString("nick"), o.optInt("level"), o.optBoolean("enemy"),
                    o.optBoolean("ghost"), o.optBoolean("in_fight"), o.optBoolean("self"),
                    o.optString("clan"), o.optString("area"), o.optBoolean("mobile"))
            }
        } ?: emptyList()
        val users = list("users")
        val other = list("other")
        // When "total" is absent, it is the sum of both lists. For example, 3 users plus 4 others
        // gives 7.
        return Online(users, other, j.optString("other_title", "В других локациях"),
            j.optInt("instances"), j.optInt("total", users.size + other.size),
            j.optBoolean("hidden"), j.optString("area"))
    }

    // --- квесты -----------------------------------------------------------------

    suspend fun quests(): List<Quest> = parseQuests(Net.getJson("/api/m/quests.php", "quests"))

    fun questsSaved(): List<Quest>? = Net.saved("quests")?.let { runCatching { parseQuests(it) }.getOrNull() }

    private fun parseQuests(j: JSONObject): List<Quest> {
        val a = j.getJSONArray("quests")
        return (0 until a.length()).map {
            val o = a.getJSONObject(it)
            // Each entry of "passed" is read with optString, so non-string entries become their
            // string form instead of throwing.
            Quest(o.getInt("id"), o.optString("title"), o.optString("text"), o.optInt("level"),
                o.optBoolean("main"), o.optBoolean("clan"), o.optBoolean("unread"), o.optString("goal"),
                o.optJSONArray("passed")?.let { p -> (0 until p.length()).map { k -> p.optString(k) } }
                    ?: emptyList())
        }
    }

    // --- отправка --------------------------------------------------------------

    /** null = ушло; иначе текст ошибки для пользователя. */
    suspend fun send(text: String, channelTalk: Int): String? {
        val (_, body) = Net.postForm("/api/m/chat_send.php",
            mapOf("msg_text" to text, "channel_talk" to channelTalk.toString()))
        // A non-JSON reply is reported with the generic failure text, whatever the HTTP status
        // was.
        val j = runCatching { JSONObject(body) }.getOrNull() ?: return "Не удалось отправить"
        // The send counts as successful only when "ok" is true. Otherwise the server's "error"
        // text is used, or the generic text if there is none.
        if (!j.optBoolean("ok")) return j.optString("error", "Не удалось отправить")
        return null
    }
}
