/*
 * Function object that ignores its argument and always returns null, with one shared instance.
 */
package ru.bradatro.app

class ChipItemsNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null

    companion object {
        @JvmField
        val INSTANCE = ChipItemsNullContentType()
    }
}
