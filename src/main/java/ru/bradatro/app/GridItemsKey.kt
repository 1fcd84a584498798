/*
 * Maps a grid position to the key computed for that item.
 */
package ru.bradatro.app

class GridItemsKey(val key: (SItem) -> Any, val items: List<SItem>) : (Int) -> Any {
	override fun invoke(index: Int) = key(items[index])
}
