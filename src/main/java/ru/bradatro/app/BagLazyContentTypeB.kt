/*
 * Mirrors BagLazyKeyB but forwards to contentType instead of key, over the same kind of items
 * list.
 */
package ru.bradatro.app

import org.json.JSONObject

// Maps an index to the content type of the item at that index.
internal class BagLazyContentTypeB(
    private val contentType: (Any?) -> Any?,
    private val items: List<JSONObject>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // An index outside items throws.
        val item = items[i]
        return contentType(item)
    }
}
