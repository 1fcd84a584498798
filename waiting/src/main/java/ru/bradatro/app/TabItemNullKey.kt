/*
 * A stateless singleton content type function that gives every tab null.
 */
package ru.bradatro.app

import kotlin.jvm.functions.Function1

/**
 * Default content type of the tab row items: always null.
 */
internal object TabItemNullKey : Function1<MTab, Nothing?> {
    override fun invoke(p1: MTab): Nothing? = null
}
