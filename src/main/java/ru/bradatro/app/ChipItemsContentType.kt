/*
 * Maps a list position to the content type of that tab.
 */
package ru.bradatro.app

class ChipItemsContentType(val contentType: (MTab) -> Any?, val items: List<MTab>) :
	(Int) -> Any? {
	override fun invoke(index: Int) = contentType(items[index])
}
