/*
 * Draws a 48dp icon button that flips a caller-owned boolean state on each tap. The icon and its
 * accessibility description are picked from the state's current value.
 */
package ru.bradatro.app

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun PasswordVisibilityToggle(showPass: MutableState<Boolean>) {
    IconButton(
        onClick = { showPass.value = !showPass.value },
        modifier = Modifier.size(48.dp)
    ) {
        Icon(
            imageVector = if (showPass.value) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
            contentDescription = if (showPass.value) "Скрыть пароль" else "Показать пароль",
            tint = LD.gold
        )
    }
}
