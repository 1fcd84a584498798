/*
 * Stand-in for the game's server: the players' rating (/api/m/rating.php). Every hero of the
 * world's accounts is ranked by rating points, which follow the level; online means signed in.
 */
package ru.bradatro.stub

import org.json.JSONArray
import org.json.JSONObject

class RatingArea(s: GameServer) {
    private val w = s.world

    init {
        s.route("/api/m/rating.php") { _ ->
            val online = w.sessions.values.map { it.hero }.toSet()
            val heroes = w.accounts.map { it.hero }.sortedByDescending { it.level }
            json(JSONObject().put("ok", true).put("players", JSONArray(heroes.mapIndexed { i, h ->
                JSONObject().put("place", i + 1).put("id", h.id).put("nick", h.nick).put("level", h.level)
                    .put("online", h in online).put("rating", h.level * 100)
            })))
        }
    }
}
