/*
 * Bag content-type function that returns null for every item.
 */
package ru.bradatro.app

object BagListDefaultContentType : (SBag) -> Nothing? {
    override fun invoke(item: SBag): Nothing? = null
}
