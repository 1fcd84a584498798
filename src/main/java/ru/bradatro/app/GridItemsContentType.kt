/*
 * Maps a grid position to the content type of that item.
 */
package ru.bradatro.app

class GridItemsContentType(val contentType: (SItem) -> Any?, val items: List<SItem>) : (Int) -> Any? {
	override fun invoke(index: Int) = contentType(items[index])
}
