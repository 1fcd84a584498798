/*
 * Holds one immutable snapshot of a store screen: modes, categories, paging, search, listed items,
 * bag, cart, totals and balance.
 */
package ru.bradatro.app

/**
 * As a data class, it compares by all fields.
 */
data class StoreState(
    val title: String,
    val url: String,
    val exit: String,
    val mode: String,
    val modes: List<MTab>,
    val error: String?,
    val done: Boolean,
    val action: String,
    val cats: List<MTab>,
    val catId: Int,
    val page: Int,
    val pages: Int,
    val search: String,
    val closed: Boolean,
    val items: List<SItem>,
    val bag: List<SBag>,
    val cart: List<SCart>,
    val total: List<MPart>,
    val editable: Boolean,
    val balance: List<MPart>,
)
