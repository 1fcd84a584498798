/*
 * Maps a list index to the key computed for that bag.
 */
package ru.bradatro.app

class BagListKey(
    private val key: (SBag) -> Any,
    private val items: List<SBag>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
