/*
 * Immutable letter record with sender, time, flags and body text, plus money and item attachments
 * that are nullable, so either may be absent.
 */
package ru.bradatro.app

data class MLetter(val id: Int, val subject: String, val unread: Boolean,
                   val time: Long, val from: String, val fromLevel: Int,
                   val system: Boolean, val cod: Boolean,
                   val money: MMoney?, val item: MItem?,
                   val rest: String, val html: String)
