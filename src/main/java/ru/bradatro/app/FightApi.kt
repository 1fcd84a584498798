/*
 * Fetches a fight's result as JSON and maps it into an FResult holding the teams with their
 * players, the drop (experience, honor, coins, money, items) and the follow-up actions. Every
 * field is read with the org.json opt getters, so a missing key gives 0, false, an empty string or
 * NaN instead of throwing. A pending fight stops early with an FResult of empty strings, zeros and
 * empty lists.
 */
package ru.bradatro.app

import org.json.JSONArray
import org.json.JSONObject

object FightApi {

    suspend fun load(id: Int): FResult {
        val r = Net.getJson("/api/m/fight_result.php?fight_id=$id")
        // While the fight is still pending it returns at once, so teams and drop are parsed only
        // after the server reports a result.
        if (r.optBoolean("pending"))
            return FResult(
                pending = true, title = "", result = "", myTeam = 0,
                teams = emptyList(), dropReady = false, exp = 0, honor = 0,
                coins = null, money = emptyList(), items = emptyList(), actions = emptyList()
            )
        // A missing array key gives an empty list, while getJSONObject throws if an element is not
        // an object.
        fun arr(o: JSONObject, k: String): List<JSONObject> {
            val a: JSONArray = o.optJSONArray(k) ?: return emptyList()
            return (0 until a.length()).map { a.getJSONObject(it) }
        }
        // Each team becomes a pair of its "team" number and its players, in the JSON array's
        // order.
        val teams = arr(r, "teams").map { t ->
            val players = arr(t, "players").map { p ->
                FPlayer(
                    id = p.optInt("id"),
                    userId = p.optInt("user_id"),
                    botId = p.optInt("bot_id"),
                    botArtikulId = p.optInt("bot_artikul_id"),
                    name = p.optString("name"),
                    level = p.optInt("level"),
                    me = p.optBoolean("me"),
                    bot = p.optBoolean("bot"),
                    invisible = p.optBoolean("invisible"),
                    exp = p.optInt("exp"),
                    dmg = p.optInt("dmg"),
                    heal = p.optInt("heal"),
                    kills = p.optInt("kills"),
                    honor = p.optInt("honor"),
                    loot = p.optBoolean("loot"),
                    injury = p.optBoolean("injury"),
                    fled = p.optBoolean("fled")
                )
            }
            t.optInt("team") to players
        }
        // Without a "drop" object an empty one is used, so dropReady is false, exp and honor are
        // 0, and money and items are empty.
        val drop = r.optJSONObject("drop") ?: JSONObject()
        // coins stays null when there is no "coins" object, which keeps "no coins" apart from a
        // 0/0/0 reward.
        val coins = drop.optJSONObject("coins")?.let {
            Triple(it.optInt("gold"), it.optInt("silver"), it.optInt("copper"))
        }
        return FResult(
            pending = false,
            title = r.optString("title"),
            result = r.optString("result"),
            myTeam = r.optInt("my_team"),
            teams = teams,
            dropReady = drop.optBoolean("ready"),
            exp = drop.optInt("exp"),
            honor = drop.optInt("honor"),
            coins = coins,
            money = arr(drop, "money").map {
                // optDouble gives NaN when "amount" is absent.
                FMoney(it.optString("title"), it.optDouble("amount"), it.optString("img"))
            },
            items = arr(drop, "items").map {
                FItem(it.optInt("id"), it.optString("title"), it.optInt("cnt"), it.optString("color"), it.optString("img"))
            },
            actions = arr(r, "actions").map {
                FAction(it.optString("id"), it.optString("title"), it.optString("url"))
            }
        )
    }
}
