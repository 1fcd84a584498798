/*
 * Function object that returns null for any item, with one shared instance.
 */
package ru.bradatro.app

class GridItemsNullContentType : (Any?) -> Nothing? {
	override fun invoke(item: Any?): Nothing? = null

	companion object {
		@JvmField
		val INSTANCE = GridItemsNullContentType()
	}
}
