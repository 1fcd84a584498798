/*
 * One chat message as chat.php gives it; channel is a Chan bit, to holds the addressees' nicks.
 */
package ru.bradatro.app

data class ChatMsg(
    val id: Int, val type: Int, val channel: Int, val time: Long, val userId: Int, val nick: String,
    val to: List<String>, val priv: Boolean, val urgent: Boolean, val html: String, val rich: String,
    val mobile: Boolean,
)
