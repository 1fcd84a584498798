/*
 * Builds the profile card body from three text fields and tracks whether any was shown, so an
 * empty profile gets a fallback line instead of an empty card.
 */
package ru.bradatro.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/**
 * Card content for the player's profile: name, city and "about" text, each shown
 * only when filled in, or a placeholder line when all of them are blank.
 */
internal class UserInfoProfileContent(
    private val profile: JSONObject,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        val rn = str(profile, "real_name")
        val city = str(profile, "city")
        val about = str(profile, "about")
        // Each shown field sets this, so it stays false only when all three are blank; a city of
        // only spaces, for example, counts as blank.
        var any = false
        if (rn.isNotBlank()) { WinStatRow("Имя", rn); any = true }
        if (city.isNotBlank()) { WinStatRow("Город", city); any = true }
        if (about.isNotBlank()) {
            any = true
            // The spacer sets the free-form text apart from the stat rows above it, and it is
            // added even when the about text is the only content.
            Spacer(Modifier.height(6.dp))
            Text(about, color = LD.text, fontSize = 13.sp, lineHeight = 19.sp)
        }
        if (!any) {
            Text(
                "Игрок не заполнил анкету.",
                color = LD.dim,
                fontSize = 13.sp,
            )
        }
    }
}
