/*
 * Adapts a per-tab content type function, such as TabItemNullKey, to index lookups; an
 * out-of-range index throws.
 */
package ru.bradatro.app

import kotlin.jvm.functions.Function1

/**
 * Item content type of the tab row by index: the [contentType] of the tab at that index.
 */
internal class TabContentTypeLambda(
    private val contentType: (MTab) -> Any?,
    private val items: List<MTab>,
) : Function1<Int, Any?> {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
