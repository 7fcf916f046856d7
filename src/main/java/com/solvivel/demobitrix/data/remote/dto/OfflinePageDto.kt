/*
 * Offline page settings where both fields default to null and only content can be reassigned.
 */
package com.solvivel.demobitrix.data.remote.dto

data class OfflinePageDto(
    val enabled: Boolean? = null,

    var content: String? = null
)
