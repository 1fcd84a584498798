/*
 * Adapts a per-tab key function to an index lookup; an index outside items throws.
 */
package ru.bradatro.app

import kotlin.jvm.functions.Function1

/**
 * Item key of the tab row by index: the [key] of the tab at that index.
 */
internal class TabKeyLambda(
    private val key: (MTab) -> Any,
    private val items: List<MTab>,
) : Function1<Int, Any> {
    override fun invoke(i: Int): Any = key(items[i])
}
