/*
 * A shared function object that ignores its argument and always returns null.
 */
package ru.bradatro.app

object HeroPaperdollNullFunction : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
