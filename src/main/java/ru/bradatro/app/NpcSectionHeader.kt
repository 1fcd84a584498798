/*
 * Draws the header for one section of the NPC action list. Its text comes from heads at index k,
 * which is fixed when the object is built.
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

// Header of section k in the NPC action list; drawn like AreaTitleHeader.
private class NpcSectionHeader(private val heads: List<String>, private val k: Int) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        // heads[k] is read at compose time, so k must be a valid index or composing throws. The
        // styling is identical to the area section titles, so the two only look alike while they
        // are edited together.
        Text(
            heads[k].uppercase(),
            Modifier.fillMaxWidth().background(LD.panel2.copy(alpha = 0.5f)).padding(horizontal = 14.dp, vertical = 4.dp),
            color = LD.dim,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
