/*
 * Maps a list position to the key computed for that tab.
 */
package ru.bradatro.app

class ChipItemsKey(val key: (MTab) -> Any, val items: List<MTab>) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
