/*
 * Stand-in for the game's server: sign-in, the hero's figures, the live patch, the app update and
 * placeholder images.
 */
package ru.bradatro.stub

import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONObject
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.UUID
import javax.imageio.ImageIO

class CoreArea(s: GameServer) {
    private val w = s.world

    init {
        s.route("/login.php") { c ->
            val a = w.accounts.firstOrNull { it.email.equals(c.p("email")?.trim(), true) }
            when {
                c.method != "POST" -> text("<html><body>login</body></html>", type = "text/html")
                a == null || a.password != c.p("passwd") -> json(JSONObject().put("error", "Пароль или e-mail не подходят"))
                else -> {
                    val sid = UUID.randomUUID().toString().replace("-", "")
                    w.sessions[sid] = a
                    json(JSONObject().put("success", true)).addHeader("Set-Cookie", "sid=$sid; Path=/")
                }
            }
        }
        s.route("/api/m/me.php") { c -> json(JSONObject().put("user", me(c.hero))) }
        s.route("/app/live-dev.json") { _ ->
            json(JSONObject().put("rev", w.liveRev).put("css", w.liveCss).put("js", w.liveJs)
                .put("tick", w.liveTick).put("notes", w.liveNotes))
        }
        s.route("/app/update-dev.json") { _ ->
            json(JSONObject().put("code", w.updateCode).put("name", w.updateName)
                .put("url", "/app/bradatro.apk").put("sha256", w.apkSha256)
                .put("size", w.apk.size).put("notes", w.updateNotes).put("force", w.updateForce))
        }
        s.route("/app/bradatro.apk") { _ ->
            MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive").setBody(Buffer().write(w.apk))
        }
    }

    private fun me(h: Hero) = JSONObject().put("id", h.id).put("nick", h.nick).put("level", h.level)
        .put("kind", h.kind).put("hp", h.hp).put("hp_max", h.hpMax).put("mp", h.mp).put("mp_max", h.mpMax)
        .put("money", h.money).put("silver", h.silver).put("gold", h.gold)
        .put("area", JSONObject().put("title", h.area)).put("in_fight", h.inFight).put("fight_id", h.fightId).put("farming", h.farming)
        .put("mail", w.mailBox(h).count { it.unread })
}

/** A plain one-colour square for any image path; the colour follows the path. */
fun image(path: String): MockResponse {
    val img = BufferedImage(24, 24, BufferedImage.TYPE_INT_RGB)
    val rgb = 0x404040 or (path.hashCode() and 0xBFBFBF)
    for (x in 0 until 24) for (y in 0 until 24) img.setRGB(x, y, rgb)
    val out = ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }
    return MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(out.toByteArray()))
}
