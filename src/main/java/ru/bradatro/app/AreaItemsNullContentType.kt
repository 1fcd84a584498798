/*
 * Supplies one shared, stateless function that answers null for any item.
 */
package ru.bradatro.app

// Content type of every link item in the area list: none.
private object AreaItemsNullContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
