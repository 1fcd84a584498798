/*
 * Adapts an item-based key function to a lookup by position in items.
 */
package ru.bradatro.app

import org.json.JSONObject

// Maps an index to the key of the item at that index.
internal class BagLazyKeyA(
    private val key: (Any?) -> Any?,
    private val items: List<JSONObject>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // An index outside items throws.
        val item = items[i]
        return key(item)
    }
}
