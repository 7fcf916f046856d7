package com.solvivel.demobitrix.data.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * Icon addresses of the header menu; each stays null when absent.
 */
data class IconsDto(
    @SerializedName("arrow_left")
    val arrowLeft: String? = null,
    @SerializedName("arrow_right")
    val arrowRight: String? = null,
    val refresh: String? = null,
)
