/*
 * Immutable record of ids, display fields, cnt, dur, durMax and a price list of MPart.
 */
package ru.bradatro.app

data class SBag(val id: Int, val artikulId: Int, val title: String, val color: String, val img: String, val cnt: Int, val dur: Int, val durMax: Int, val price: List<MPart>)
