/*
 * The hero's party as party.php gives it: its invite code, flags, size, loot rule, members and the
 * loot rules to choose from (id to title).
 */
package ru.bradatro.app

data class Party(
    val code: String, val can10: Boolean, val inParty: Boolean, val leader: Boolean,
    val dungeon: Boolean, val max: Int, val lootRules: Int, val noChat: Boolean,
    val members: List<PartyMember>, val lootTypes: List<Pair<Int, String>>,
)
