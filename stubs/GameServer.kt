/*
 * Stand-in for the game's server, which is not rebuilt here. One MockWebServer with one
 * Dispatcher; each area of the game (the files beside this one) registers its paths with route().
 * All state is kept in memory for one run (World), and every answer is computed from that state
 * and the request, so what a job sends changes what the next request returns.
 */
package ru.bradatro.stub

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import java.net.URLDecoder

class GameServer : Dispatcher() {
    val world = World()
    private var web: MockWebServer? = null
    private val routes = HashMap<String, (Call) -> MockResponse>()
    /** Every request, in order: what reached the server. */
    val log = mutableListOf<Call>()

    /** Answers a path no area routes (the game's other pages); null for none. */
    var fallback: (Call) -> MockResponse? = { null }

    fun route(path: String, h: (Call) -> MockResponse) { routes[path] = h }

    init {
        CoreArea(this)
        GamePages(this)
        MailArea(this)
        FightsArea(this)
        ChatArea(this)
        PartyArea(this)
        BankArea(this)
        CraftArea(this)
        FriendsArea(this)
        ClanArea(this)
        RatingArea(this)
        DayBonusArea(this)
        EventsArea(this)
        AuctionArea(this)
        BackpackArea(this)
        HeroArea(this)
        InfoArea(this)
        StoreArea(this)
    }

    /** Starts listening (on the given port, or any free one) and gives the base URL. */
    fun start(port: Int = 0): String {
        val w = MockWebServer().also { it.dispatcher = this; it.start(port) }
        web = w
        return w.url("/").toString().trimEnd('/')
    }

    fun stop() { val w = web; web = null; w?.shutdown() }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val c = Call(this, request)
        synchronized(this) {
            log += c
            val h = routes[c.path] ?: (if (c.path.matches(IMAGE)) ({ _: Call -> image(c.path) }) else null)
                ?: return fallback(c) ?: text("Not found: ${c.path}", 404)
            if (c.path.startsWith("/api/m/") && c.account == null) return json(JSONObject().put("error", "Нужно войти в игру"), 401)
            return h(c)
        }
    }

    companion object {
        val IMAGE = Regex(".*\\.(png|gif|jpe?g|webp)$", RegexOption.IGNORE_CASE)
    }
}

/** One request as the areas read it: path, query and form parameters, and the session's account. */
class Call(val s: GameServer, val r: RecordedRequest) {
    val method: String = r.method ?: "GET"
    val path: String = r.requestUrl!!.encodedPath
    val query: Map<String, String> = r.requestUrl!!.let { u -> u.queryParameterNames.associateWith { u.queryParameter(it) ?: "" } }
    val form: Map<String, String> = if (method == "POST") r.body.readUtf8().split('&').filter { it.isNotEmpty() }
        .associate { kv -> kv.substringBefore('=').dec() to kv.substringAfter('=', "").dec() } else emptyMap()
    val account: Account? = (r.getHeader("Cookie") ?: "").split(';').map { it.trim() }
        .firstOrNull { it.startsWith("sid=") }?.let { s.world.sessions[it.removePrefix("sid=")] }
    val hero: Hero get() = account!!.hero
    /** A parameter from the form, else from the query. */
    fun p(name: String): String? = form[name] ?: query[name]
    private fun String.dec() = URLDecoder.decode(this, "UTF-8")
}

fun json(o: JSONObject, code: Int = 200): MockResponse = MockResponse().setResponseCode(code)
    .setHeader("Content-Type", "application/json; charset=utf-8").setBody(o.toString())

fun text(body: String, code: Int = 200, type: String = "text/plain"): MockResponse = MockResponse().setResponseCode(code)
    .setHeader("Content-Type", "$type; charset=utf-8").setBody(body)

/** {"ok":false,"error":…} with status 200, as the game answers a refused action. */
fun refuse(msg: String): MockResponse = json(JSONObject().put("ok", false).put("error", msg))
