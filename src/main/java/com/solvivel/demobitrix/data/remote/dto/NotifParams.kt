package com.solvivel.demobitrix.data.remote.dto

/**
 * Параметры push-уведомлений.
 */
data class NotifParams(
    val check_rights: Boolean = false,
    val text: String?,
    val interval: Int? = null
)
