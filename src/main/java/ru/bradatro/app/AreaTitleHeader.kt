/*
 * Renders one section title row as a lazy list item. The title is fixed when the object is built,
 * and invoke draws it each time the item composes.
 */
package ru.bradatro.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Section title row of the area list: upper-cased, dim and bold on a half-transparent panel background.
private class AreaTitleHeader(private val title: String) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        // The title is upper-cased at draw time, so the stored title keeps its own case. The
        // background is panel2 at half opacity, so whatever lies beneath shows through.
        Text(
            title.uppercase(),
            Modifier.fillMaxWidth().background(LD.panel2.copy(alpha = 0.5f)).padding(horizontal = 14.dp, vertical = 4.dp),
            color = LD.dim,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
