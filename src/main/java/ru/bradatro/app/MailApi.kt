/*
 * Fetches the mail endpoint as JSON and turns each message into an MLetter with its optional money
 * and item blocks, then wraps the letters with count, max and balance in an MBox.
 */
package ru.bradatro.app

import org.json.JSONException
import org.json.JSONObject

// Почта: загрузка писем, их вложений (деньги, предмет) и баланса.
object MailApi {
    @Throws(JSONException::class)
    suspend fun load(): MBox {
        val o = Net.getJson("/api/m/mail.php")
        val a = o.optJSONArray("messages")
        // Capacity and loop bound both fall back to zero when the messages array is absent, so a
        // missing array gives an empty list and the !! below never runs on null.
        val ms = ArrayList<MLetter>(if (a != null) a.length() else 0)
        for (i in 0 until (a?.length() ?: 0)) {
            val m = a!!.getJSONObject(i)
            val mo = m.optJSONObject("money")
            val item = m.optJSONObject("item")
            ms.add(MLetter(
                m.optInt("id"), str(m, "subject"), m.optBoolean("unread"), m.optLong("time"),
                str(m, "from"), m.optInt("from_level"), m.optBoolean("system"), m.optBoolean("cod"),
                if (mo != null) MMoney(
                    str(mo, "title"), mo.optDouble("amount"), str(mo, "img"),
                    loadCoins(mo, "coins"), mo.optDouble("pay"), loadCoins(mo, "pay_coins")
                ) else null,
                if (item != null) MItem(
                    str(item, "title"), item.optInt("cnt", 1), str(item, "color"), str(item, "img"),
                    item.optInt("artikul_id"), item.optInt("artifact_id")
                ) else null,
                str(m, "rest"), str(m, "html")
            ))
        }
        return MBox(o.optInt("count"), o.optInt("max"), parseMParts(o.optJSONArray("balance")), ms)
    }

    // Список монет из массива по ключу k; null, если объекта или массива нет.
    private fun loadCoins(mo: JSONObject?, k: String): List<Int>? {
        if (mo == null) return null
        val a = mo.optJSONArray(k) ?: return null
        val r = ArrayList<Int>(a.length())
        // optInt turns a non-numeric entry into 0 instead of failing, so the list always has as
        // many entries as the array.
        for (i in 0 until a.length()) r.add(a.optInt(i))
        return r
    }
}
