/*
 * Function object that ignores its argument and always returns null, with one shared instance.
 */
package ru.bradatro.app

class ChipItemsNullKey : (Any?) -> Nothing? {
    override fun invoke(index: Any?): Nothing? = null

    companion object {
        @JvmField
        val INSTANCE = ChipItemsNullKey()
    }
}
