/*
 * Shows a quest's details in a padded column: the description text first, then one dimmer line for
 * each entry in quest.passed.
 */
package ru.bradatro.app

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun AnimatedVisibilityScope.QuestDetails(quest: Quest) {
    Column(modifier = Modifier.padding(top = 6.dp)) {
        // Blank or whitespace-only text is replaced by a fixed placeholder, so this line is never
        // empty.
        Text(
            text = quest.text.ifBlank { "Описание — в журнале игры." },
            color = LD.dim,
            fontSize = 14.sp,
            lineHeight = 19.sp
        )
        // An empty passed list adds no lines; each entry gets a prefix and sits 4 dp below the
        // line above it.
        quest.passed.forEach {
            Text(
                text = "Пройдено: $it",
                color = LD.dim.copy(alpha = 0.7f),
                fontSize = 13.sp,
                lineHeight = 18.sp,
                modifier = Modifier.padding(top = 4.dp)
            )
        }
    }
}
