/*
 * Immutable quest record; goal defaults to an empty string and passed to an empty list.
 */
package ru.bradatro.app

data class Quest(val id: Int, val title: String, val text: String, val level: Int, val main: Boolean, val clan: Boolean, val unread: Boolean, val goal: String = "", val passed: List<String> = emptyList())
