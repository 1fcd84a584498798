package ru.bradatro.app

/**
 * Key function that ignores its item and always returns null.
 */
object ItemsDefaultKey : (Any?) -> Nothing? { override fun invoke(item: Any?): Nothing? = null }
