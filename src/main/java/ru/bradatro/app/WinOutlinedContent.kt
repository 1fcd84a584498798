/*
 * Fills a row with either a small progress spinner or a one-line label, depending on the busy
 * flag.
 */
package ru.bradatro.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class WinOutlinedContent(
    private val busy: Boolean, private val danger: Boolean, private val text: String,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // While busy, the text is not drawn at all. The 18 dp spinner takes the danger colour when
        // danger is set and gold otherwise. The danger flag has no effect on the label. A long
        // label is cut to a single line and ends with an ellipsis.
        if (busy) CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            color = if (danger) WinTheme.danger else LD.gold,
            strokeWidth = 2.dp,
        ) else Text(
            text,
            overflow = TextOverflow.Ellipsis,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Serif,
            maxLines = 1,
        )
    }
}
