/*
 * Keeps an ordered list of native windows shown over the game's WebView, and decides which window
 * to open from menu codes, right-column icons, game URLs and JS bridge messages. Menu and
 * right-column routes mostly replace the whole stack through openRoot, while URL and bridge routes
 * push onto it so windows nest. Closing goes through pop or closeAll, which hand the removed
 * window's exit address or market exit to GameWeb, so the game page moves on after the window
 * disappears. Routing methods return false when the request should stay in the WebView, leaving
 * the caller to use the game's own handling.
 */
package ru.bradatro.app

import android.net.Uri
import androidx.compose.runtime.mutableStateListOf
import org.json.JSONObject

/** Стек окон поверх игры. pop() снимает верхнее. */
class WinStack {
    /**
     * A Compose snapshot list, so the UI recomposes when windows are added or removed; the last
     * element is the visible window.
     */
    val items = mutableStateListOf<Win>()

    /**
     * Null when no window is open.
     */
    val top: Win? get() = items.lastOrNull()

    fun push(w: Win) {
        // Compares only against the current top with ==, so routing twice to an equal window does
        // not stack a copy, but an equal window deeper in the stack is still added again.
        if (items.lastOrNull() == w) return  // то же окно уже сверху
        // Caps the stack at 12 entries: with 12 open, the bottom window is dropped without its
        // exit being followed before the new one is added.
        if (items.size >= 12) items.removeAt(0)
        items.add(w)
    }

    /**
     * Discards every open window without following their exits, and skips push's duplicate check
     * and size cap.
     */
    fun openRoot(w: Win) {
        items.clear()
        items.add(w)
    }

    fun pop(game: GameWeb) {
        // On an empty stack this returns without touching the game.
        val w = items.removeLastOrNull() ?: return
        // Market windows leave through dismissMarket with the market's own exit; every other
        // window navigates to its exitUrl, and a null or blank exitUrl causes no navigation.
        if (w is Win.Market) {
            game.dismissMarket(w.market.exit)
        } else {
            val exit = w.exitUrl
            if (!exit.isNullOrBlank()) {
                game.openLink(if (exit.startsWith("/") || exit.startsWith("http")) exit else "/" + exit)
            }
        }
    }

    /** Есть ли под верхним окном другое, к которому ведёт стрелка «назад»; системный back
     * закрывает и единственное окно (MainScreen). */
    val canBack: Boolean get() = items.size > 1

    /** Закрыть все окна: выйти из рынка, если он открыт, иначе по первому адресу выхода. */
    fun closeAll(game: GameWeb) {
        // The first market counted from the bottom of the stack; exits are gathered before the
        // clear below, because clearing loses them.
        val root = items.firstOrNull { it is Win.Market } as Win.Market?
        val exits = items.mapNotNull { it.exitUrl?.takeIf { s -> s.isNotBlank() } }
        items.clear()
        // A market anywhere in the stack wins, and all collected exit addresses are then ignored.
        if (root != null) {
            game.dismissMarket(root.market.exit)
            return
        }
        // Only the bottom-most non-blank exit is followed: for [Web exit "a.php", Mail exit
        // "b.php"] the game opens "/a.php".
        exits.firstOrNull()?.let { exit ->
            game.openLink(if (exit.startsWith("/") || exit.startsWith("http")) exit else "/" + exit)
        }
    }

    /** Нет ни одного открытого окна. */
    val isEmpty: Boolean get() = items.isEmpty()

    /** Кнопки меню игры; false — нативного окна нет. */
    fun routeMenu(code: String, game: GameWeb): Boolean {
        // Trimmed, so " b19 " still matches. b06 and b07 close every window yet return false, so
        // the caller still handles those codes itself.
        return when (code.trim()) {
            "b_prem", "nb3", "b36" -> { openRoot(Win.Bank(false)); true }
            "b_fr10", "b_gift" -> { openRoot(Win.Friends("gift")); true }
            "b19" -> { openRoot(Win.Rating); true }
            "b11" -> { openRoot(Win.Events("events")); true }
            "b61" -> { openRoot(Win.Quests("started")); true }
            "b20", "b16" -> { openRoot(Win.Friends("friend")); true }
            "b02" -> { openRoot(Win.Backpack(false, "bag")); true }
            "b14" -> { openRoot(Win.Clan(0)); true }
            "b37" -> {
                // Besides opening the auction as the only window, the WebView is also navigated to
                // /area.php?exit=1.
                openRoot(Win.Market(GameWeb.Market("auction", "/area_auction.php?", "/area.php?exit=1", "Аукцион")))
                game.openLink("/area.php?exit=1")
                true
            }
            "b60" -> { openRoot(Win.Mail()); true }
            "b94" -> { openRoot(Win.Fights("duel")); true }
            "b95", "b30" -> { openRoot(Win.Fights("arena")); true }
            "b102" -> { openRoot(Win.Fights("bg")); true }
            "b04" -> { openRoot(Win.Fights("dungeons")); true }
            "b17" -> { openRoot(Win.Web("/recruitment.php?mode=users", "Рефералы")); true }
            "b08" -> { openRoot(Win.Fights("running")); true }
            "b18" -> { openRoot(Win.Hero("achievement")); true }
            "b80" -> { openRoot(Win.Web("/user.php?mode=collection", "Коллекции")); true }
            "b38" -> { openRoot(Win.Web("/library.php", "Библиотека")); true }
            "b62" -> { openRoot(Win.Craft()); true }
            "b13" -> { openRoot(Win.Hero("skills")); true }
            "season_pass", "b_season" -> { openRoot(Win.Web("/season_pass_pve.php", "Сезонный пропуск")); true }
            "season_fight" -> { openRoot(Win.Web("/season_fight_pass.php", "Сезонный бой")); true }
            "b28" -> { openRoot(Win.PartyFinder); true }
            "b51" -> { openRoot(Win.Web("/world_map.php", "Карта мира")); true }
            "b52" -> { openRoot(Win.Web("/instance_map.php", "Карта инстансов")); true }
            "b06", "b07" -> { closeAll(game); false }
            else -> false
        }
    }

    /** Правая колонка игры. */
    fun routeRightMenu(item: GameWeb.RItem, game: GameWeb): Boolean {
        // Lowercased prefix matching, so "Bag_full.png" matches the bag branch; branches are tried
        // in order, and the first that matches wins.
        val img = item.img.lowercase()
        return when {
            // Mount icons are declined so the WebView handles them.
            img.startsWith("mount") -> false
            img.startsWith("daybonus") || img.startsWith("bonus") -> { openRoot(Win.DayBonus); true }
            img.startsWith("proff") -> { openRoot(Win.Craft()); true }
            // Unlike the other icons, the battle backpack is pushed, so it stacks over whatever
            // window is already open.
            img.startsWith("bag") -> { push(Win.Backpack(true, "battle")); true }
            img.startsWith("friends") -> { openRoot(Win.Friends("gift")); true }
            img.startsWith("mail") -> { openRoot(Win.Mail()); true }
            img.startsWith("quest") -> { openRoot(Win.Quests("started")); true }
            img.startsWith("luck_roulette") -> { openRoot(Win.Web("/luck_roulette.php", "Колесо фортуны")); true }
            img.startsWith("urchi") -> { openRoot(Win.Web("/npc_urchi.php", "Урчи")); true }
            img.startsWith("navigator") -> { openRoot(Win.Web("/navigator.php", "Навигатор")); true }
            img.startsWith("library") -> { openRoot(Win.Web("/library.php", "Библиотека")); true }
            else -> false
        }
    }

    /**
     * Missing, non-numeric or out-of-range values all become 0, which the routes below treat as
     * "absent".
     */
    private fun qInt(u: Uri, k: String) = u.getQueryParameter(k)?.toIntOrNull() ?: 0
    /**
     * A missing parameter becomes an empty string.
     */
    private fun qStr(u: Uri, k: String) = u.getQueryParameter(k) ?: ""

    /** rawUrl — путь игры, напр. /artifact_info.php?artifact_id=..., или адрес на её хосте. */
    fun routeUrl(rawUrl: String, fallbackTitle: String = "", game: GameWeb): Boolean {
        val url = rawUrl.trim()
        // Script and blank-page addresses never become windows.
        if (url.isEmpty() || url.startsWith("javascript:") || url == "about:blank") return false
        // An unparseable address is declined rather than thrown.
        val u = runCatching { Uri.parse(url) }.getOrNull() ?: return false
        // Absolute URLs must point at Net.host; relative game paths have no scheme or host and
        // pass.
        if (u.scheme != null && u.host != null && u.host != Net.host) return false
        val path = u.path.orEmpty().lowercase()
        val fullPath = buildString {
            append(u.path.orEmpty().ifEmpty { "/" })
            u.query?.takeIf { it.isNotEmpty() }?.let { append("?").append(it) }
        }
        // A positive ldweb forces a generic web window and is checked before every path rule, so
        // /user_info.php?ldweb=1 opens as a web window.
        val wantsGameWin = qInt(u, "ldweb") > 0
        val win: Win? = when {
            wantsGameWin -> {
                // Title falls back from the caller's title to one derived from the URL, then to a
                // fixed label.
                val title = fallbackTitle.ifBlank { GameWeb.popupTitleFromUrl(fullPath).ifBlank { "Окно игры" } }
                Win.Web(fullPath, title)
            }
            // endsWith matching also accepts prefixed paths such as "/x/artifact_info.php".
            path.endsWith("/artifact_info.php") ->
                Win.Artifact(
                    qInt(u, "artifact_id"),
                    qInt(u, "artikul_id"),
                    qInt(u, "set_id"),
                    qInt(u, "user_store") > 0,
                )
            // A missing user_id gives 0.
            path.endsWith("/user_info.php") -> Win.UserInfo(qStr(u, "nick"), qInt(u, "user_id"))
            path.endsWith("/bot_info.php") ->
                Win.BotInfo(
                    qInt(u, "bot_id"),
                    qInt(u, "artikul_id"),
                    qInt(u, "fight_id"),
                )
            // These three pages share one effects window and differ only by its tab.
            path.endsWith("/effect_info.php") -> Win.Effects(qStr(u, "nick"), "effects")
            path.endsWith("/injury_info.php") -> Win.Effects(qStr(u, "nick"), "injuries")
            path.endsWith("/punishment_info.php") -> Win.Effects(qStr(u, "nick"), "punishments")
            path.endsWith("/friend_list.php") ->
                Win.Friends(qStr(u, "mode").ifBlank { "friend" })
            path.endsWith("/user_gift.php") -> Win.Friends("gift")
            path.endsWith("/clan_info.php") -> Win.Clan(qInt(u, "clan_id"))
            path.endsWith("/clan_management.php") -> Win.Clan(0)
            path.endsWith("/fight_info.php") -> {
                val fightId = qInt(u, "fight_id")
                // Without a usable fight_id the list of running fights opens instead.
                if (fightId > 0) Win.FightInfo(fightId) else Win.Fights("running")
            }
            path.endsWith("/user_quest.php") -> Win.Quests(qStr(u, "mode").ifBlank { "started" })
            path.endsWith("/user_event.php") -> Win.Events(qStr(u, "mode").ifBlank { "events" })
            path.endsWith("/service_craft.php") -> Win.Craft(qInt(u, "mode"))
            path.endsWith("/party_finder.php") -> Win.PartyFinder
            path.endsWith("/rating.php") -> Win.Rating
            path.endsWith("/adv_daybonus.php") -> Win.DayBonus
            path.endsWith("/dungeons.php") -> Win.Fights("dungeons")
            path.endsWith("/pvp_duel.php") || path.endsWith("/pvp_fight.php") -> Win.Fights("duel")
            path.endsWith("/area_equal.php") -> Win.Fights("arena")
            path.endsWith("/area_fights.php") -> Win.Fights(qStr(u, "mode").ifBlank { "running" })
            path.endsWith("/area_bgs.php") -> Win.Fights("bg")
            path.endsWith("/area_banks.php") -> Win.Bank(false)
            // A blank form[nick] is passed as null.
            path.endsWith("/area_post.php") -> Win.Mail(qStr(u, "form[nick]").ifBlank { null })
            // On user.php, an empty mode or "personage"/"backpack" opens the bag, "equip" opens
            // equipment, and an unknown mode falls back to hero skills.
            path.endsWith("/user.php") -> when (val mode = qStr(u, "mode")) {
                "skills", "profile", "pets", "combo", "achievement" -> Win.Hero(mode)
                "equip", "", "personage", "backpack" -> Win.Backpack(false, if (mode == "equip") "equip" else "bag")
                "collection" -> Win.Web(fullPath, "Коллекции")
                else -> Win.Hero("skills")
            }
            path.endsWith("/battle_backpack.php") -> Win.Backpack(true, "battle")
            path.endsWith("/party_artikuls.php") -> Win.PartyLoot
            path.endsWith("/action_form.php") || path.endsWith("/artifact_action.php") ->
                Win.Web(fullPath, fallbackTitle.ifBlank { "Применение предмета" })
            path.endsWith("/world_map.php") -> Win.Web(fullPath, "Карта мира")
            path.endsWith("/instance_map.php") -> Win.Web(fullPath, "Карта инстансов")
            path.endsWith("/library.php") -> Win.Web(fullPath, "Библиотека")
            path.endsWith("/season_pass_pve.php") -> Win.Web(fullPath, "Сезонный пропуск")
            path.endsWith("/season_fight_pass.php") -> Win.Web(fullPath, "Сезонный бой")
            // Основные страницы игры остаются в WebView.
            path.endsWith("/area.php") || path.endsWith("/hunt.php") || path.endsWith("/fight.php") || path.endsWith("/main.php") -> return false
            else -> null
        }
        // Only reached when no rule declined: the main game pages have already returned false
        // above.
        val nativeWin = if (win != null) {
            win
        } else {
            val title = fallbackTitle.ifBlank { GameWeb.popupTitleFromUrl(fullPath).ifBlank { "Раздел игры" } }
            // An unmatched path containing one of these fragments still opens as a web window;
            // anything else becomes a stub that offers the web version.
            if (path.contains("luck_roulette") || path.contains("navigator") || path.contains("npc_") ||
                path.contains("exchange") || path.contains("bestiary") || path.contains("user_guide") ||
                path.contains("recruitment") || path.contains("estate") || path.contains("info/") || wantsGameWin
            ) {
                Win.Web(fullPath, title)
            } else {
                Win.Stub(
                    title,
                    "Этот раздел пока без нативного экрана. Можно открыть веб-версию.",
                    webUrl = fullPath,
                )
            }
        }
        // Once a URL gets this far it always reports true, even when push skips it because the top
        // window is equal.
        push(nativeWin)
        return true
    }

    /** Универсальный мост из JS. */
    fun routeBridge(type: String, json: String, game: GameWeb) {
        // Blank or malformed JSON becomes an empty object, so every field reads as its default and
        // optInt yields 0.
        val o = try {
            if (json.isBlank()) JSONObject() else JSONObject(json)
        } catch (_: Throwable) {
            JSONObject()
        }
        // Unknown types are ignored; bridge routes push rather than replace, so bridge windows
        // nest over open ones.
        when (type) {
            "user_info" -> push(Win.UserInfo(o.str("nick"), o.optInt("user_id")))
            "artifact" -> push(
                Win.Artifact(
                    o.optInt("artifact_id"),
                    o.optInt("artikul_id"),
                    o.optInt("set_id"),
                    o.optBoolean("user_store") || o.optInt("user_store") > 0,
                )
            )
            "bot_info" -> push(
                Win.BotInfo(
                    o.optInt("bot_id"),
                    o.optInt("artikul_id"),
                    o.optInt("fight_id"),
                )
            )
            "effects" -> push(Win.Effects(o.str("nick"), o.str("tab").ifBlank { "effects" }))
            "friends" -> push(Win.Friends(o.str("mode").ifBlank { "friend" }))
            "clan" -> push(Win.Clan(o.optInt("clan_id")))
            "fights" -> push(Win.Fights(o.str("tab").ifBlank { "running" }, o.str("exit").ifBlank { null }))
            "fight_info" -> {
                val id = o.optInt("fight_id")
                // fight_id 0 or missing falls back to the running-fights list, matching the URL
                // route.
                if (id > 0) push(Win.FightInfo(id)) else push(Win.Fights("running"))
            }
            "quests" -> push(Win.Quests(o.str("mode").ifBlank { "started" }))
            "events" -> push(Win.Events(o.str("mode").ifBlank { "events" }))
            "craft" -> push(Win.Craft(o.optInt("mode")))
            "party_finder" -> push(Win.PartyFinder)
            "party_loot" -> push(Win.PartyLoot)
            "rating" -> push(Win.Rating)
            "mail" -> push(Win.Mail(o.str("nick").ifBlank { null }, o.str("exit").ifBlank { null }))
            "bank" -> push(Win.Bank(o.optBoolean("in_bank"), o.str("exit").ifBlank { null }))
            "daybonus" -> push(Win.DayBonus)
            "hero" -> push(Win.Hero(o.str("tab").ifBlank { "skills" }))
            "backpack" -> push(Win.Backpack(o.optBoolean("external"), o.str("tab").ifBlank { if (o.optBoolean("external")) "battle" else "bag" }))
            "menu" -> {
                val code = o.str("code")
                // Native routing comes first; when routeMenu returns false, for unknown codes or
                // b06/b07, the game's own menu handles the code. An empty code does nothing.
                if (code.isNotEmpty() && !routeMenu(code, game)) game.menu(code)
            }
            "frame" -> {
                // Frame names are matched case-insensitively; an unlisted name is routed by its
                // url, and nothing opens if routeUrl declines it.
                val name = o.str("name").lowercase()
                when (name) {
                    "adv_daybonus" -> push(Win.DayBonus)
                    "user_gift" -> push(Win.Friends("gift"))
                    "luck_roulette" -> push(Win.Web("/luck_roulette.php", "Колесо фортуны"))
                    "npc_urchi" -> push(Win.Web("/npc_urchi.php", "Урчи"))
                    "area_equal" -> push(Win.Fights("arena"))
                    "dungeons" -> push(Win.Fights("dungeons"))
                    "pvp_fight", "pvp_duel" -> push(Win.Fights("duel"))
                    "bestiary" -> push(Win.Web("/bestiary.php", "Бестиарий"))
                    "exchange" -> push(Win.Web("/exchange.php", "Обменник"))
                    "season_pass" -> push(Win.Web("/season_pass_pve.php", "Сезонный пропуск"))
                    "season_fight" -> push(Win.Web("/season_fight_pass.php", "Сезонный бой"))
                    "user_guide" -> push(Win.Web("/user_guide.php", "Справочник"))
                    else -> {
                        val url = o.str("url")
                        if (url.isNotBlank()) routeUrl(url, o.str("title"), game)
                    }
                }
            }
            "web" -> {
                // Without a url the window loads /area.php?ldweb=1.
                val url = o.str("url").ifBlank { "/area.php?ldweb=1" }
                push(Win.Web(url, o.str("title").ifBlank { "Окно" }, o.str("exit").ifBlank { null }))
            }
            "url" -> {
                val url = o.str("url")
                val title = o.str("title")
                // A URL that routeUrl declines, such as a main game page or another host, is
                // loaded in the WebView instead.
                if (url.isNotBlank() && !routeUrl(url, title, game)) {
                    game.openLink(url)
                }
            }
            "stub" -> push(
                Win.Stub(
                    o.str("title").ifBlank { o.str("text").ifBlank { "Здание" } },
                    o.str("text"),
                    o.str("exit").ifBlank { null },
                    o.str("url").ifBlank { null },
                )
            )
        }
    }
}
