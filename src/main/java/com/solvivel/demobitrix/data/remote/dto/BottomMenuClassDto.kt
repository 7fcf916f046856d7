/*
 * Holds background, font and active_font strings. ColorsDto reuses this type for its header,
 * bottom menu and left menu.
 */
package com.solvivel.demobitrix.data.remote.dto

import com.google.gson.annotations.SerializedName

data class BottomMenuClassDto(
    val background: String? = null,
    val font: String? = null,
    @SerializedName("active_font")
    val activeFont: String? = null,
)
