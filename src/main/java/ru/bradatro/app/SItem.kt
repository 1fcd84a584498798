/*
 * One item of the store's catalogue, as MarketApi.store reads it: ids, display fields, durability,
 * the price with an optional old price and discount, badges, the buy limit (null for none), a note
 * and whether the hero can buy it.
 */
package ru.bradatro.app

data class SItem(
    val id: Int, val artikulId: Int, val title: String, val stack: Int, val color: String, val img: String,
    val kind: String, val level: String, val dur: Int, val durMax: Int, val price: List<MPart>,
    val oldPrice: MPart?, val discount: Int, val isNew: Boolean, val best: Boolean, val limit: Int?,
    val note: String, val ok: Boolean,
)
