/*
 * Key selector that returns null for every item, whatever its value.
 */
package ru.bradatro.app

private object WinBalanceBarNoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
