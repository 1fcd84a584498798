/*
 * Maps a list index to the content type of that bag.
 */
package ru.bradatro.app

class BagListContentType(
    private val contentType: (SBag) -> Any?,
    private val items: List<SBag>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
