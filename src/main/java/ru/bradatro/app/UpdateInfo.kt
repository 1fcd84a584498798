package ru.bradatro.app

/** Описание доступной версии. */
data class UpdateInfo(
    val code: Int,
    val name: String,
    val url: String,
    val sha256: String,
    val size: Long,
    val notes: String,
    val force: Boolean,
    val rollback: UpdateInfo? = null,
)
