/*
 * Shows and edits the player's game party in Compose. A loop reads the roster with Api.party every
 * five seconds. Changes are sent as query-string parameters through web.party by the local act
 * function, which lets one request run at a time and bumps reload when it finishes so the loop
 * restarts and reads the new state at once. Destructive actions do not call act directly: they put
 * a question and its parameters into confirm, and the dialog at the end runs act only after the
 * player presses «Да».
 */
package ru.bradatro.app

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import org.json.JSONObject

/**
 * Экран группы: состав читается через Api.party, изменения
 * (создать/покинуть/расформировать/пригласить/сменить лидера/выгнать/
 * изменить настройки) отправляются через web.party. После каждого изменения
 * увеличивается ключ перечитывания, и состав загружается заново.
 */
@Composable
fun PartyScreen(web: GameWeb, onPrv: (String) -> Unit, onLoot: () -> Unit, onClose: () -> Unit) {
    // Stays null until the first successful read; later failed reads keep the last loaded roster
    // on screen.
    var party by remember { mutableStateOf<Party?>(null) }
    // Holds either the load-failure text or the error text that web.party returned for the last
    // action.
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    // Only its changes matter: it is the key of the polling effect, so each increment restarts the
    // loop.
    var reload by remember { mutableIntStateOf(0) }
    // First is the question shown in the dialog, second is the parameter string passed to act on
    // confirmation; null means no dialog is open.
    var confirm by remember { mutableStateOf<Pair<String, String>?>(null) }
    var invite by remember { mutableStateOf("") }

    // Calls made while a request is pending are dropped, so a double tap sends one request. The
    // callback clears busy and stores err, which is null on success. onDone runs only on success,
    // while reload is bumped in both cases so the screen shows the server's real state even after
    // a failure.
    fun act(params: String, onDone: () -> Unit = {}) {
        if (busy) return
        busy = true
        error = null
        web.party(params) { err ->
            busy = false
            error = err
            if (err == null) onDone()
            reload++                  // перечитать, что получилось
        }
    }
    // Changing reload cancels this loop during its delay and starts a new one that reads
    // immediately, then every five seconds. A failed read sets the error only while nothing has
    // loaded yet. A successful read never clears error, so an action's error text stays until the
    // next act.
    LaunchedEffect(reload) {
        while (true) {
            runCatching { Api.party() }.onSuccess { party = it }
                .onFailure { if (party == null) error = "Не удалось загрузить группу" }
            // периодически перечитываем состав
            delay(5_000)
        }
    }

    Column(Modifier.fillMaxSize().background(LD.bg)) {
        Row(
            Modifier.fillMaxWidth().background(LD.panel).padding(start = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // For example, 3 members in a group of 5 gives "Группа (3/5)"; outside a group, or
            // before the first load, only "Группа" is shown.
            Text(
                "Группа" + party?.let { p -> if (p.inParty) " (${p.members.size}/${p.max})" else "" }.orEmpty(),
                color = LD.gold, fontSize = 18.sp, fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Serif, modifier = Modifier.weight(1f),
            )
            IconButton(onClick = onClose) { Text("✕", color = LD.dim, fontSize = 18.sp) }
        }
        // The bar shows while an action is pending, and during the first load until either data or
        // an error arrives.
        if (busy || party == null && error == null) LinearProgressIndicator(
            Modifier.fillMaxWidth(), color = LD.gold, trackColor = LD.panel2,
        )
        error?.let { Text(it, color = Color(0xFFFF8A7A), fontSize = 14.sp,
            modifier = Modifier.fillMaxWidth().background(LD.panel2)
                .padding(horizontal = 14.dp, vertical = 8.dp)) }
        // Before the roster loads, the header, progress bar and error text are still drawn, but
        // nothing below them.
        val p = party ?: return@Column

        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())
                .padding(horizontal = 12.dp, vertical = 8.dp),
        ) {
            // Outside a group only the create buttons and the rules text are shown; return@Column
            // skips the roster and all group controls.
            if (!p.inParty) {
                // не в группе: создание группы на 5 или 10 воинов
                GoldButton("Создать группу на 5 воинов",
                    { act("mode=members&action=create&code=${p.code}") },
                    Modifier.fillMaxWidth())
                // The ten-warrior group is offered only when can10 is set, and its request differs
                // from the five-warrior one only by for_inst=1.
                if (p.can10) {
                    Spacer(Modifier.height(8.dp))
                    GoldButton("Создать группу на 10 воинов",
                        { act("mode=members&action=create&for_inst=1&code=${p.code}") },
                        Modifier.fillMaxWidth())
                }
                Spacer(Modifier.height(12.dp))
                Text("Уровень лидера должен быть максимальным в группе, уровень " +
                    "остальных — равен уровню лидера или на 1 меньше.\n" +
                    "Принимать игроков и расформировать группу может только лидер.\n" +
                    "Для спорных вопросов (например, распределение вещей) " +
                    "напишите в канал группы команду /rand.\n" +
                    "Приглашение от другого игрока приходит в чат — нажмите в нём «сюда».",
                    color = LD.dim, fontSize = 13.sp, lineHeight = 18.sp)
                return@Column
            }
            if (p.dungeon) {
                Text("Группа подземелья", color = LD.gold, fontSize = 14.sp,
                    fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 4.dp))
            }
            // состав
            p.members.forEach { m ->
                var menu by remember(m.id) { mutableStateOf(false) }
                // Tapping a row opens that member's own menu; the menu state is remembered by
                // m.id, so it follows the member if the list order changes.
                Box {
                    Row(
                        Modifier.fillMaxWidth()
                            .clickable { menu = true }
                            .padding(horizontal = 2.dp, vertical = 9.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(m.nick, color = if (m.self) LD.gold else LD.text,
                            fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        Text(" [${m.level}]", color = LD.dim, fontSize = 14.sp)
                        if (m.leader) Text("  лидер", color = LD.gold, fontSize = 12.sp)
                        Spacer(Modifier.weight(1f))
                        if (m.inFight) Text("в бою", color = Color(0xFFFF8A7A), fontSize = 12.sp)
                    }
                    // меню участника
                    DropdownMenu(menu, { menu = false }, containerColor = LD.panel) {
                        // JSONObject.quote wraps the nick in double quotes and escapes it, so it
                        // can be inserted into the JavaScript call as a string argument.
                        val nick = JSONObject.quote(m.nick)
                        DropdownMenuItem(
                            text = { Text("Информация", color = LD.text) },
                            onClick = { menu = false; web.js("showUserInfo($nick)") },
                        )
                        // There is no private-message item for the player's own row.
                        if (!m.self) {
                            DropdownMenuItem(
                                text = { Text("Сообщение", color = LD.text) },
                                onClick = { menu = false; onPrv(m.nick) },
                            )
                        }
                        // Leader actions are hidden on the player's own row and in dungeon groups.
                        // Uri.encode makes the nick usable as a query value, and both actions go
                        // through the confirmation dialog.
                        if (p.leader && !m.self && !p.dungeon) {
                            val enc = Uri.encode(m.nick)
                            DropdownMenuItem(
                                text = { Text("Сделать лидером", color = LD.text) },
                                onClick = {
                                    menu = false
                                    confirm = "Передать лидерство игроку ${m.nick}?" to
                                        "mode=members&action=change_leader&nick=$enc"
                                },
                            )
                            DropdownMenuItem(
                                text = { Text("Выгнать из группы", color = LD.text) },
                                onClick = {
                                    menu = false
                                    confirm = "Выгнать игрока ${m.nick} из группы?" to
                                        "mode=members&action=kick&nick=$enc"
                                },
                            )
                        }
                    }
                }
                HorizontalDivider(color = LD.panel2)
            }
            // Only a leader outside a dungeon group can invite.
            if (p.leader && !p.dungeon) {
                // принять игрока
                Spacer(Modifier.height(10.dp))
                Text("Принять игрока", color = LD.gold, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        invite, { invite = it },
                        Modifier.weight(1f), shape = RoundedCornerShape(12.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedContainerColor = LD.bg, unfocusedContainerColor = LD.bg,
                            cursorColor = LD.gold,
                            focusedBorderColor = LD.gold, unfocusedBorderColor = LD.panel2),
                        placeholder = { Text("Ник игрока") }, singleLine = true,
                    )
                    Spacer(Modifier.width(8.dp))
                    // The nick is trimmed and URL-encoded. The field is cleared only when the
                    // server reports success, so a failed invite keeps the typed nick. The button
                    // is disabled for blank input and shows loading while any request is pending.
                    WinOutlined("Пригласить",
                        { act("mode=members&action=invite&nick=${Uri.encode(invite.trim())}") {
                            invite = "" } },
                        enabled = invite.isNotBlank(), busy = busy, height = 48.dp)
                }
            }
            Spacer(Modifier.height(12.dp))
            // правила распределения вещей: подписи приходят вместе с составом в lootTypes
            Text("Правила распределения вещей", color = LD.gold, fontSize = 14.sp,
                fontWeight = FontWeight.Bold)
            // Non-leaders and dungeon groups see the settings read-only. The rule label is found
            // by matching lootRules against the ids in lootTypes, and "—" is shown when no id
            // matches.
            if (!p.leader || p.dungeon) {
                val rule = p.lootTypes.firstOrNull { it.first == p.lootRules }?.second ?: "—"
                Text("$rule · сообщения о нападениях ${if (p.noChat) "скрыты" else "показываются"}",
                    color = LD.text, fontSize = 14.sp, modifier = Modifier.padding(top = 2.dp))
            } else {
                Row(Modifier.padding(top = 2.dp), verticalAlignment = Alignment.Top) {
                    // Both settings are saved in one request, so choosing a chip resends the
                    // current hide flag (2 when noChat is set, else 0). Clicking the chip that is
                    // already selected sends nothing.
                    p.lootTypes.forEach { (id, title) ->
                        FilterChip(
                            selected = id == p.lootRules,
                            onClick = {
                                val flags = if (p.noChat) 2 else 0
                                if (id != p.lootRules) act("mode=settings&action=save_settings" +
                                    "&loot_rules_id=$id&flags=$flags")
                            },
                            label = { Text(title) },
                            modifier = Modifier.padding(end = 8.dp),
                        )
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Скрывать сообщения о нападениях", color = LD.text, fontSize = 14.sp,
                        modifier = Modifier.weight(1f))
                    // The switch does not change noChat locally; it sends the new flag with the
                    // current rule id and shows the new position only after the reload reads it
                    // back.
                    Switch(p.noChat, { v ->
                        act("mode=settings&action=save_settings&loot_rules_id=${p.lootRules}" +
                            "&flags=${if (v) 2 else 0}")
                    })
                }
            }

            Spacer(Modifier.height(14.dp))
            // A leader gets loot distribution and disbanding, a non-leader outside a dungeon can
            // leave, and a non-leader in a dungeon group gets neither button.
            if (p.leader) {
                GoldButton("Раздать вещи", onLoot, Modifier.fillMaxWidth())
                Spacer(Modifier.height(8.dp))
                WinOutlined("Расформировать группу",
                    {
                        // Like creation, disband and leave send the code that came with the
                        // roster.
                        confirm = "Расформировать группу? Все нераспределённые предметы " +
                            "будут потеряны." to "mode=settings&action=disband&code=${p.code}"
                    },
                    danger = true, modifier = Modifier.fillMaxWidth())
            } else if (!p.dungeon) {
                WinOutlined("Покинуть группу",
                    {
                        confirm = "Покинуть группу?" to "mode=settings&action=leave&code=${p.code}"
                    },
                    danger = true, modifier = Modifier.fillMaxWidth())
            }
        }
    }
    // подтверждение действия
    confirm?.let { (text, params) ->
        AlertDialog(
            onDismissRequest = { confirm = null },
            confirmButton = {
                TextButton(onClick = { confirm = null; act(params) }) {
                    Text("Да", color = LD.gold)
                }
            },
            dismissButton = {
                TextButton(onClick = { confirm = null }) { Text("Отмена", color = LD.dim) }
            },
            text = { Text(text, color = LD.text, fontSize = 16.sp) },
            containerColor = LD.panel,
        )
    }
}
