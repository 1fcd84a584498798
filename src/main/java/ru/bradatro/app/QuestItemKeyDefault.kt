/*
 * A key function that ignores its argument and always returns null.
 */
package ru.bradatro.app

object QuestItemKeyDefault : (Any?) -> Nothing? { override fun invoke(value: Any?): Nothing? = null }
