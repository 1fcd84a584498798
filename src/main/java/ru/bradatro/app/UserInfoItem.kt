/*
 * Places the profile card in a lazy list item and passes WinCard only content, with no onClick,
 * unlike the award and gift rows.
 */
package ru.bradatro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

/**
 * Lazy list item wrapping the player's profile card.
 */
internal class UserInfoItem(
    private val profile: JSONObject,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        WinCard { UserInfoProfileContent(profile)(this) }
    }
}
