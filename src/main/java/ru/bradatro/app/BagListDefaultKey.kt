/*
 * Bag key function that returns null for every item.
 */
package ru.bradatro.app

object BagListDefaultKey : (SBag) -> Nothing? {
    override fun invoke(item: SBag): Nothing? = null
}
