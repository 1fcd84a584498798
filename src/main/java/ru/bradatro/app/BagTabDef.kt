package ru.bradatro.app

import androidx.compose.ui.graphics.vector.ImageVector

/** Вкладка сумки. */
internal data class BagTabDef(
    val key: String,
    val groupId: Int,
    val external: Boolean,
    val title: String,
    val icon: ImageVector,
    val count: Int,
)
