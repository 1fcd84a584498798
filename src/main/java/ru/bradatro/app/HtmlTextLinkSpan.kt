/*
 * A link span that passes its URL to the given callback on click, in place of URLSpan's default
 * click handling.
 */
package ru.bradatro.app

import android.text.style.URLSpan
import android.view.View

class HtmlTextLinkSpan internal constructor(
    private val url: String?,
    private val onLink: (String) -> Unit
) : URLSpan(url) {
    override fun onClick(w: View) {
        onLink(url!!)
    }
}
