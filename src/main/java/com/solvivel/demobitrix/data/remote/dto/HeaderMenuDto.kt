package com.solvivel.demobitrix.data.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * Every field defaults to null when its key is absent.
 */
data class HeaderMenuDto(
    val enabled: Boolean? = null,
    @SerializedName("header_from")
    val headerFrom: String? = null,
    val icons: IconsDto? = null,
)
